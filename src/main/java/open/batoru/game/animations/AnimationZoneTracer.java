/*
 * Draws a looping stream of icons that fly in an arc from one zone to another; each icon is a flat
 * textured plane tinted with the given color. The constructor takes the centre of the start zone
 * in scene coordinates. setTargetZone computes the target centre, the heading in the XY plane, the
 * arc apex, the tilt range and how many icons fit along the path, and builds that many icons. play
 * adds the icons to the game field and registers the animation; stop unregisters it, removes the
 * icons and empties the list. When built for a target card, each frame checks whether the card has
 * moved and re-aims at its new zone.
 */
package open.batoru.game.animations;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.geometry.Bounds;
import javafx.scene.paint.Color;
import javafx.scene.shape.CullFace;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

//a reusable tracer animation that can be used on any zone -> zone combination
public class AnimationZoneTracer extends Transition {

    private static final int DURATION = 7500;
    private static final double ARC_HEIGHT = 500;

    /**
     * Null unless built from a card. It is set after the delegated constructors finish, so the
     * first setTargetZone call runs with it null.
     */
    private CardIndex target;
    private final Color color;
    private final String iconName;

    private final Vector3D coordsStart;
    private Vector3D coordsTarget;
    /**
     * Location of the zone being aimed at; interpolate compares the card's current location with
     * it to notice a move.
     */
    private GameConst.CardLocation targetLocation;

    /**
     * Every TracerIcon reads these values, so setTargetZone sets them before it builds the icons.
     */
    private int numIcons;
    private double midZ;
    private double angleZ;
    private double angleArc;

    private final boolean isFullArc;

    private final List<TracerIcon> icons = new ArrayList<>();

    public AnimationZoneTracer(Zone zoneStart, CardIndex target, Color color, String iconName){
        // The card's current owner zone is the first target.
        this(zoneStart, target.getSourceCard3D().getOwnerZone(), color, iconName);
        this.target = target;
    }

    public AnimationZoneTracer(Zone zoneStart, Zone zoneTarget, Color color, String iconName){
        this(zoneStart, zoneTarget, color, iconName, true);
    }

    public AnimationZoneTracer(Zone zoneStart, Zone zoneTarget, Color color, String iconName, boolean isFullArc){
        setCycleDuration(Duration.millis(DURATION));
        setInterpolator(Interpolator.LINEAR);
        setCycleCount(INDEFINITE);

        Bounds b1 = zoneStart.getNode().localToScene(zoneStart.getNode().getBoundsInLocal());

        // The centre on each axis is the bounds' max minus half the size.
        double x = b1.getMaxX() - (b1.getWidth() / 2);
        double y = b1.getMaxY() - (b1.getHeight() / 2);
        double z = b1.getMaxZ() - (b1.getDepth() / 2);

        coordsStart = new Vector3D(x, y, z);

        // color is set before setTargetZone runs, because that call builds icons whose
        // constructors read it.
        this.color = color;
        this.iconName = iconName;

        this.isFullArc = isFullArc;

        setTargetZone(zoneTarget);
    }

    private void setTargetZone(Zone zoneTarget){
        // Any status other than STOPPED, paused included, counts as playing.
        boolean wasPlaying = getStatus() != Animation.Status.STOPPED;
        // stop removes and clears the old icons, so the new set replaces them, and play adds the
        // new ones afterwards.
        if (wasPlaying) stop();

        double arcHeight = ARC_HEIGHT;
        // A half arc is 250 units high instead of 500.
        if (!isFullArc) arcHeight = arcHeight / 2;

        Bounds b2 = zoneTarget.getNode().localToScene(zoneTarget.getNode().getBoundsInLocal());

        double x2 = b2.getMaxX() - (b2.getWidth() / 2);
        double y2 = b2.getMaxY() - (b2.getHeight() / 2);
        double z2 = b2.getMaxZ() - (b2.getDepth() / 2);

        // For a half arc the end point's Z is the target Z minus the 250-unit arc height.
        coordsTarget = new Vector3D(x2, y2, isFullArc ? z2 : z2 - arcHeight);

        //the Z angle for all icons
        double deltaX = (coordsTarget.getX() - coordsStart.getX());
        double deltaY = (coordsTarget.getY() - coordsStart.getY());
        // atan2 gives the heading from start to target in degrees; for example, deltaX 0 and
        // deltaY 100 give 90.
        angleZ = Math.toDegrees(Math.atan2(deltaY, deltaX));

        //midpoint of the arc where the apex is
        midZ = Math.max(coordsStart.getZ(), coordsTarget.getZ()) - arcHeight;

        //the angle of the arc
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // For example, height 500 over distance 1000 gives 1 - 0.125 = 0.875; acos of that is
        // about 28.96 degrees, doubled to about 57.9.
        angleArc = Math.toDegrees(2 * Math.acos(1 - ((arcHeight / distance) / 4)));

        //the number of icons to spawn based on tracer length
        numIcons = (int)distance / 28;

        // numIcons comes from integer division of the distance by the 28-unit icon width, so
        // distance 1000 gives 35. One icon is built per slot, with the slot number as its id.
        for (int i = 0; i < numIcons; i++){
            TracerIcon icon = new TracerIcon(i, iconName);
            icons.add(icon);
        }

        targetLocation = zoneTarget.getZoneLocation();

        // Restarts only if it was running; play re-adds the fresh icons to the field.
        if (wasPlaying) play();
    }

    @Override
    public void interpolate(double frac){
        // When the card has moved, this frame only re-aims, and the icons move again from the next
        // frame.
        if (target != null && targetLocation != target.getLocation()){ //target card's location has changed
            setTargetZone(target.getSourceCard3D().getOwnerZone());
            return;
        }

        for (TracerIcon icon : icons){
            icon.move(frac);
        }
    }

    @Override
    public void play(){
        // setTargetZone built the icons; play only attaches them to the field.
        UI.getTabGame().getFieldScene().getGameField().getChildren().addAll(icons);
        AnimationTracker.addRunningAnimation(this);
        super.play();
    }

    @Override
    public void stop(){
        AnimationTracker.removeRunningAnimation(this);
        super.stop();
        UI.getTabGame().getFieldScene().getGameField().getChildren().removeAll(icons);
        // The list is emptied so that a later setTargetZone fills it with only the new set.
        icons.clear();
    }

    private class TracerIcon extends Plane {
        /**
         * The icon's slot along the path, which sets its phase offset.
         */
        private final int id;

        private static final int WIDTH = 28;
        private static final int HEIGHT = 60;

        //the z angle is the same for all icons and points from the start zone to the target zone
        public TracerIcon(int id, String iconName){
            super(WIDTH, HEIGHT, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath(iconName)));
            getMaterial().setDiffuseColor(color);
            getRender().setCullFace(CullFace.NONE);
            setMouseTransparent(true);

            this.id = id;

            // All icons share this heading, so every one faces from the start zone toward the
            // target.
            setRotateZ(angleZ);
        }

        public void move(double frac){
            // Each icon is offset by its share of the loop and wraps back past 1; for example, id
            // 7 of 35 runs 0.2 ahead.
            frac = (frac + ((double)id / numIcons)) % 1;

            // These are the middle and end terms of a quadratic Bézier in Z, with midZ as the
            // control point; at frac 0.5 the value is 0.5 * midZ + 0.25 * target Z.
            double zOffset = 2 * (1 - frac) * frac * midZ + frac * frac * coordsTarget.getZ();

            //tilts the icon along the arc
            double angleY = (1 - frac) * angleArc + (isFullArc ? frac * -angleArc : 0);

            // The travel along the heading is numIcons times the icon width, which is the distance
            // rounded down to a multiple of 28; 35 icons cover 980 of 1000 units at frac 1.
            double xOffset = Math.cos(Math.toRadians(angleZ)) * numIcons * WIDTH * frac;
            double yOffset = Math.sin(Math.toRadians(angleZ)) * numIcons * WIDTH * frac;

            setTranslate(new Vector3D(coordsStart, xOffset, yOffset, zOffset));
            // For a full arc the tilt runs from angleArc at the start to -angleArc at the end; for
            // a half arc it runs to 0.
            setRotateY(angleY);
        }
    }
}
