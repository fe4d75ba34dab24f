/*
 * Removes a substitute card from an energy zone at once and then spends 500 ms animating the
 * remaining cards closing the gap. The substitute leaves the scene and the zone's list when play
 * is called, and only the zone's rearrangement is interpolated per frame.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.Zone;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationCardMoveRemoveEnerSubstitute extends TrackableAnimation {

    private final static int DURATION = 500;

    private final Card3DSubstitute card3DSubstitute;
    private final ZoneEner zoneEner;

    public AnimationCardMoveRemoveEnerSubstitute(Card3DSubstitute card3DSubstitute, ZoneEner zoneEner) {
        setCycleDuration(DURATION);
        setInterpolator(Interpolator.LINEAR);

        this.card3DSubstitute = card3DSubstitute;
        this.zoneEner = zoneEner;

        setOnAnimationFinished(this::onAnimationFinished);
    }

    @Override
    public void play() {
        // Removal comes before the rearrange setup so the zone computes the new layout without the
        // substitute.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zoneEner.isFlipped()).getChildren().remove(card3DSubstitute);
        zoneEner.getZoneCardList().remove(card3DSubstitute);
        zoneEner.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED, Zone.ZonePosition.TOP);
        super.play();
    }

    @Override
    protected void interpolate(final double frac) {
        zoneEner.interpolateRearrangeAnimation(frac);
    }

    private void onAnimationFinished() {
        zoneEner.setOnRearrangeAnimationInterpolate(null);
        // Runs the final removed-card update after the handler is cleared, so the zone settles
        // into its layout without the substitute.
        zoneEner.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
    }
}
