/*
 * Slides a substitute card into an energy zone from one side over 500 ms at a constant rate while
 * the zone rearranges to make room. play adds it to the matching player field at the zone's next
 * slot, and each frame moves it along X toward that slot. It joins the zone's card list only when
 * the animation finishes.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.Zone;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationCardMoveInsertEnerSubstitute extends TrackableAnimation {

    private final static int DURATION = 500;
    private final static int DISTANCE = 1300;

    private final Card3DSubstitute card3DSubstitute;
    private final ZoneEner zoneEner;

    private double startX;

    public AnimationCardMoveInsertEnerSubstitute(Card3DSubstitute card3DSubstitute, ZoneEner zoneEner) {
        setCycleDuration(DURATION);
        setInterpolator(Interpolator.LINEAR);

        this.card3DSubstitute = card3DSubstitute;
        this.zoneEner = zoneEner;

        setOnAnimationFinished(this::onAnimationFinished);
    }

    @Override
    public void play() {
        // The substitute is attached to the scene here, not in the constructor, so creating the
        // animation has no visible effect until play.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zoneEner.isFlipped()).getChildren().add(card3DSubstitute);

        card3DSubstitute.setRotate(zoneEner.getNextCardRotation());

        Vector3D origin  = zoneEner.getNextCardOrigin();
        // Only X is animated; Y, Z and rotation are set once to the final slot values.
        startX = origin.getX();

        card3DSubstitute.setTranslate(origin);

        // Announces insertion at the end index, matching the TOP position used when the card is
        // added at the end.
        zoneEner.prepareNextModifiedIndex(zoneEner.getTotalCards());
        zoneEner.prepareRearrangeAnimation(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED, Zone.ZonePosition.TOP);
        super.play();
    }

    @Override
    protected void interpolate(final double frac) {
        zoneEner.interpolateRearrangeAnimation(frac);
        // Starts 1300 units toward negative X from the slot and closes the gap linearly: at frac
        // 0.5 it sits at startX - 650, at frac 1 exactly at startX.
        card3DSubstitute.setTransX(startX - DISTANCE * (1 - frac));
    }

    private void onAnimationFinished() {
        zoneEner.setOnRearrangeAnimationInterpolate(null);
        zoneEner.addCardToZoneList(card3DSubstitute, Zone.ZonePosition.TOP);
        zoneEner.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);
    }
}
