/*
 * Shows a number of textured planes that fall repeatedly onto one card zone, each landing at a
 * random spot with a random spin. The constructor builds every plane and starts its
 * AnimationSpriteFall at once, so they run while the group is still hidden. Each plane starts
 * invisible and only appears on its first animation frame. onAttached adds the shared group to the
 * player's field, and onDetached stops every animation and removes the group. The inner animations
 * read the zone size, fall height and duration from the outer instance.
 */
package open.batoru.game.gfx;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

/**
 * A sprites falling like tears on the field
 */
public class GFXZoneSpriteFall extends GFX {
    /**
     * Role used by both onAttached and onDetached to find the same player field node.
     */
    private final Game.GamePlayerRole rolePlayer;
    private final Group3D node = new Group3D();
    /**
     * Fall height and cycle duration are shared by every AnimationSpriteFall and read when each
     * cycle starts or each frame is drawn.
     */
    private final double fallHeight;
    private final double fallDuration;
    private final Zone zone;
    /**
     * Kept so onDetached can stop every running animation and remove it from the tracker.
     */
    private final List<AnimationSpriteFall> animations = new ArrayList<>();

    /**
     * Creates sprites background on the field
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     * @param count a count of a planes to use
     * @param width a plane width
     * @param height a plane height
     * @param fallHeight an amount of pixels to fall
     * @param fallDuration a duration in milliseconds of whole animation cycle
     * @param colorRGB a color for the planes
     */
    public GFXZoneSpriteFall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, int count, int width, int height, int fallHeight, int fallDuration, int[] colorRGB) {
        this.zone = FieldData.getZoneByLocation(rolePlayer, location);
        if (zone == null) {
            // A role and location pair with no zone cannot be placed, so construction fails
            // immediately.
            throw new IllegalArgumentException();
        }

        this.fallHeight = fallHeight;
        this.fallDuration = fallDuration;

        final Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath(textureName));
        //creating animations
        Plane fallNode;
        // colorRGB must hold at least three entries, because indexes 0 to 2 are read for every
        // plane.
        AnimationSpriteFall aniFall;
        for (int i = 0; i < count; i++) {
            fallNode = new Plane(width, height, texture);
            fallNode.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
            // Culling is off so the plane's back face still renders while the random rotation
            // turns it over.
            fallNode.getRender().setCullFace(CullFace.NONE);
            // Hidden until its animation draws its first frame, so planes waiting out their start
            // delay stay out of sight.
            fallNode.setVisible(false);

            aniFall = new AnimationSpriteFall(fallNode);
            // A random start delay between 0 and the cycle duration staggers the planes, so they
            // do not all fall together.
            aniFall.setDelay(Duration.millis(UtilRandom.get(0, fallDuration)));
            aniFall.play();
            animations.add(aniFall);

            node.getChildren().add(fallNode);
        }

        //attaching a node
        node.setTranslate(zone.getNode());
        // Clicks pass through the effect to the cards below.
        node.setMouseTransparent(true);
        this.rolePlayer = rolePlayer;
    }

    @Override
    protected void onAttached() {
        // The group is added last, so it draws above the other children of the player field.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addLast(node);
    }

    @Override
    protected void onDetached() {
        for (AnimationSpriteFall ani : animations) {
            // stop() also unregisters each animation from AnimationTracker before stopping it.
            ani.stop();
        }
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(node);
    }

    /**
     * A looping fall animation of a single sprite
     */
    public class AnimationSpriteFall extends Transition {
        private final Group3D fallNode;
        private Vector3D startPos;
        private Vector3D rot;

        public AnimationSpriteFall(Group3D fallNode) {
            super();
            // With EASE_OUT, the fall slows as it nears the zone surface.
            setInterpolator(Interpolator.EASE_OUT);
            setCycleDuration(Duration.millis(fallDuration));
            this.fallNode = fallNode;
            setOnFinished((ActionEvent event) -> {
                // Only the first cycle uses the staggered delay, and later cycles restart at once
                // from a new random spot.
                setDelay(Duration.ZERO);
                this.play();
            });
        }

        @Override
        public void play() {
            //reset node position
            final double rX = UtilRandom.get(-zone.getWidth() / 2, zone.getWidth() / 2);
            final double rY = UtilRandom.get(-zone.getHeight() / 2, zone.getHeight() / 2);
            fallNode.setTranslate(rX, rY, -fallHeight);
            // The start position is recorded after the translate, so its Z is -fallHeight, and
            // interpolate brings it back to 0.
            startPos = new Vector3D(fallNode, Vector3D.VectorType.ORIGIN);
            // Each cycle draws a new random angle from -360 to 360 for every axis.
            rot = new Vector3D(UtilRandom.get(-360, 360), UtilRandom.get(-360, 360), UtilRandom.get(-360, 360));
            // The animation is registered on every play, including each restart from the finished
            // handler, and removed again in stop().
            AnimationTracker.addRunningAnimation(this);
            super.play();
        }

        @Override
        public void stop() {
            AnimationTracker.removeRunningAnimation(this);
            super.stop();
        }

        @Override
        public void interpolate(double frac) {
            // Makes the plane visible once its delay has ended and frames start arriving.
            fallNode.setVisible(true);
            // Z moves from the start height to 0 as frac grows. With fallHeight 300, startZ is
            // -300, so frac 0.5 gives -150 and frac 1 gives 0.
            fallNode.setTransZ(startPos.getZ() - startPos.getZ() * frac);
            fallNode.setRotate(rot, frac);
        }
    }
}
