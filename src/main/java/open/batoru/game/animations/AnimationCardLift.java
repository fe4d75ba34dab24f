/*
 * Lifts a card along Z by a fixed 240 units over 500 ms, easing out, measured from its Z at the
 * moment play is called.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardLift extends TrackableAnimation {

    private final Group3D card3D;

    private final static int DURATION = 500;

    private int distance = 240;
    private double startZ;

    public AnimationCardLift(Card3D card3D) {
        setCycleDuration(DURATION);
        setInterpolator(Interpolator.EASE_OUT);

        this.card3D = card3D;
    }

    @Override
    public void play() {
        startZ = card3D.getTransZ();
        super.play();
    }

    /**
     * Flips the sign of the travel, so the next play moves the card 240 the other way; calling it
     * twice restores the original direction.
     */
    public void reverse() {
        distance = -distance;
    }

    @Override
    protected void interpolate(final double frac) {
        // Negative Z moves up here: with startZ 0 and frac 1 the card ends at -240.
        card3D.setTransZ(startZ - distance * frac);
    }
}
