/*
 * Turns a card over by rotating it 180 degrees around Y over 600 ms with ease in and out. An
 * optional extra rotation is added to the end pose. By default the card also rises and falls along
 * Z during the flip. Afterwards the zone the card now belongs to is refreshed, and LRIG zones also
 * get their listeners reset. Start pose and deltas are captured in play, not in the constructor,
 * so the flip starts from wherever the card is when it is played.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.Zone;
import open.batoru.game.ZoneLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardFlip extends TrackableAnimation {

    private final Card3D card3D;

    public static final int DURATION = 600;

    // card flying offset
    private double startZ, diffZ;

    /**
     * Delta from the start rotation to the end rotation; setRotationOffset must be called before
     * play to take effect.
     */
    private Vector3D rotationStart, rotationDiff;
    private Vector3D rotationOffset = Vector3D.ZERO;

    private final boolean shouldFly;

    public AnimationCardFlip(Card3D card3D) {
        this(card3D, true);
    }

    public AnimationCardFlip(Card3D card3D, boolean shouldFly) {
        setCycleDuration(DURATION);
        setInterpolator(Interpolator.EASE_BOTH);

        this.card3D = card3D;
        this.shouldFly = shouldFly;

        if (shouldFly) {
            // The zone refresh is registered only for flying flips; a flip with shouldFly false
            // leaves zone updates to the caller.
            setOnAnimationFinished(() -> {
                Zone zone = card3D.getCardIndex().getZoneByLocation();
                if (zone != null) {
                    zone.updateZone(Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);
                    if (zone instanceof ZoneLRIG zoneLRIG) {
                        zoneLRIG.resetListeners();
                    }
                }
            });
        }
    }

    public void setRotationOffset(Vector3D rotationOffset) {
        this.rotationOffset = rotationOffset;
    }

    @Override
    public void play() {
        startZ = card3D.getTransZ();
        // Travel scale for the lift: the card rises by half of startZ - 500 at the midpoint.
        diffZ = startZ - 500;

        rotationStart = new Vector3D(card3D, Vector3D.VectorType.ROTATION);
        Vector3D rotationEnd = new Vector3D(card3D, Vector3D.VectorType.ROTATION);
        // Adds a half turn on Y and wraps to 0 through 359, so 270 becomes 90.
        rotationEnd.setY((rotationEnd.getY() + 180) % 360);
        rotationDiff = Vector3D.subtract(Vector3D.add(rotationEnd, rotationOffset), rotationStart);

        super.play();
    }

    @Override
    protected void interpolate(final double frac) {
        if (shouldFly) {
            // abs(0.5 - frac) - 0.5 is 0 at both ends and -0.5 at the midpoint, giving a single
            // arch. With startZ 0, diffZ is -500 and the card reaches Z -250 halfway before
            // returning to 0.
            card3D.setTransZ(startZ - diffZ * (Math.abs(0.5 - frac) - 0.5));
        }
        card3D.setRotate(rotationStart, rotationDiff, frac);
    }
}
