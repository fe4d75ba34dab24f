/*
 * Draws a ring of textured icons that circle endlessly around a zone or a single card, marking it
 * with a target hint. A private constructor sizes the ring, builds the icons and attaches the
 * group to the player field on the matching side. The two public constructors then place the group
 * either on the zone node or on the card. Only the card variant also follows the card through a
 * translate handler. Each frame moves every icon a fraction of the way around the rectangle's
 * perimeter. stop undoes all of this and nulls the source references, so the getters return null
 * afterwards.
 */
package open.batoru.game.animations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class AnimationBorderIcon extends Transition {

    /**
     * One full lap of the perimeter takes 7.5 seconds; the cycle count is indefinite, so only stop
     * ends it.
     */
    private final static int DURATION = 7_500;

    public enum BorderType {
        INNER,
        OUTER
    }

    private final Group3D border = new Group3D();
    private final List<BorderIcon> listIcons = new ArrayList<>();
    private Group3D root;

    private Zone zone;
    private Card3D card3D;

    /**
     * Half width, half height and half icon size of the ring; they must be set before
     * createBorderIcons runs because BorderIcon reads them in its field initializers.
     */
    private final int w, h, offset;

    private Group3D.OnVectorChangedHandler handlerTranslate;

    public AnimationBorderIcon(Zone zone, TargetFilter.TargetHint hintTargetType) {
        // Zone borders sit inside the zone area with no inset and 48-unit icons.
        this(zone.isFlipped(), zone.getWidth(), zone.getHeight(), hintTargetType, 48, BorderType.INNER, 0);
        this.zone = zone;

        // set first card for zone tracking
        if (zone instanceof FieldZone fieldZone && FieldZone.isOccupied(fieldZone)) {
            card3D = zone.getTopCard();
        }

        border.setTranslate(zone.getNode());
        // Moves the ring 8 units along Z from the zone node's position.
        border.setTransZ(border.getTransZ() - 8);
        border.setRotate(zone.getNode());
    }

    public AnimationBorderIcon(Card3D card3D, TargetFilter.TargetHint hintTargetType) {
        // Card borders use a fixed 250 by 349 area grown by 40 so the icons run outside the card
        // edge.
        this(card3D.getOwnerZone().isFlipped(), 250, 349, hintTargetType, 48, BorderType.OUTER, 40);
        this.card3D = card3D;

        border.setTranslate(card3D);
        // Z comes from the card's scene position rather than its local translate, placed 6 units
        // toward the camera.
        border.setTransZ(card3D.localToScene(0, 0, 0).getZ() - 6);
        border.setRotate(card3D);

        // In the flipped player's hand the card is tilted, so the ring is rotated -90 on X and
        // shifted 6 up, and the follow handler keeps that Y shift.
        if (card3D.getOwnerZone().isFlipped() && card3D.getOwnerZone().getZoneLocation() == GameConst.CardLocation.HAND) {
            border.setRotateX(-90);
            border.setTransY(border.getTransY() - 6);
            handlerTranslate = (x,y,z) -> border.setTranslate(x, y - 6, z - 6);
            card3D.setOnTranslated(handlerTranslate);
            return;
        }

        handlerTranslate = (x,y,z) -> border.setTranslate(x, y, z - 6);
        card3D.setOnTranslated(handlerTranslate);
    }

    /**
     * Shared setup: the offset grows the area for OUTER and shrinks it for INNER, and integer
     * halving drops odd units, so 349 gives h = 174.
     */
    private AnimationBorderIcon(boolean isFlipped, int areaWidth, int areaHeight, TargetFilter.TargetHint hintTargetType, int iconSize, BorderType borderType, int borderOffset) {
        setCycleDuration(Duration.millis(DURATION));
        setInterpolator(Interpolator.LINEAR);
        setCycleCount(Transition.INDEFINITE);

        if (borderType == BorderType.OUTER) {
            areaWidth += borderOffset;
            areaHeight += borderOffset;
        } else {
            areaWidth -= borderOffset;
            areaHeight -= borderOffset;
        }

        w = areaWidth / 2;
        h = areaHeight / 2;
        offset = iconSize / 2;

        // The flipped side of the field is turned 180 degrees so the icons run the same way on
        // screen for both players.
        if (isFlipped) {
            border.setRotateZ(border.getRotateZ() + 180);
        }

        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getBorderIconTexturePath(hintTargetType));
        createBorderIcons(iconSize, texture);
        border.setMouseTransparent(true);

        // The root is kept so stop can detach the border from the same player field it was added
        // to.
        root = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped);
        root.getChildren().add(border);
    }

    private void createBorderIcons(int iconSize, Image texture) {
        // Icon count is the perimeter divided by icon size, minus one per corner. A card ring of
        // 290 by 389 gives w 145 and h 194, so 4 * 339 / 48 = 28 in integer division, minus 4
        // gives 24.
        int totalIcons = (4 * (w + h) / iconSize) - 4;
        for (int i = 0; i < totalIcons; i++) {
            listIcons.add(new BorderIcon(iconSize, texture, i));
        }
        border.getChildren().addAll(listIcons);
    }

    @Override
    protected void interpolate(double frac) {
        for (BorderIcon icon : listIcons) {
            icon.move(frac);
        }
    }

    @Override
    public void play() {
        AnimationTracker.addRunningAnimation(this);
        super.play();
    }

    @Override
    public void stop() {
        AnimationTracker.removeRunningAnimation(this);
        super.stop();

        // Clearing the list before the children makes later colorize calls do nothing on a stopped
        // border.
        listIcons.clear();

        // Unhooks the follow handler so the card no longer moves a detached group; the null checks
        // skip this for zone borders that never set one.
        if (card3D != null && handlerTranslate != null) {
            card3D.removeOnTranslatedHandler(handlerTranslate);
        }
        border.getChildren().clear();

        if (root != null) {
            root.getChildren().remove(border);
        }

        card3D = null;
        zone = null;
        root = null;
    }

    public Zone getSourceZone() {
        return zone;
    }

    public Card3D getSourceCard3D() {
        return card3D;
    }

    public void colorize(Color color) {
        for (BorderIcon icon : listIcons) {
            icon.getMaterial().setDiffuseColor(color);
        }
    }

    public class BorderIcon extends Plane {

        /**
         * Rectangle traced by icon centers, kept half an icon inside the edges. For the 24-icon
         * card ring: WIDTH 242, HEIGHT 340, PERIMETER 1164.
         */
        private final double WIDTH = (w - offset) * 2;
        private final double HEIGHT = (h - offset) * 2;
        private final double PERIMETER = (WIDTH + HEIGHT) * 2;

        private final double idOffset;

        public BorderIcon(int iconSize, Image texture, int id) {
            super(iconSize, texture);
            setRotate(border);
            // Icons start one icon size apart along the path, so 24 icons of 48 cover 1152 of the
            // 1164 units with a small gap left over.
            idOffset = id * iconSize;
        }

        /**
         * Maps the lap fraction plus this icon's start offset to a point on the rectangle, going
         * clockwise from the top-left corner: top, right, bottom, left.
         */
        public void move(double frac) {
            // The modulo wraps icons whose offset pushes them past one lap back to the start of
            // the path.
            double position = ((frac * PERIMETER) + idOffset) % PERIMETER;

            // top
            double x, y;
            if (position < WIDTH) {
                x = -w + offset + position;
                y = -h + offset;
            }
            // right
            else if (position < WIDTH + HEIGHT) {
                x = w - offset;
                y = -h + offset + (position - WIDTH);
            }
            // bottom
            else if (position < 2 * WIDTH + HEIGHT) {
                x = w - offset - (position - WIDTH - HEIGHT);
                y = h - offset;
            }
            // left
            else {
                x = -w + offset;
                y = h - offset - (position - 2 * WIDTH - HEIGHT);
            }

            setTranslate(x, y);
        }
    }

    /**
     * Compares by reference and returns the first match, or null if no border was built for that
     * card.
     */
    public static AnimationBorderIcon findBorderByCard3D(List<AnimationBorderIcon> listAniBorder, Card3D card3D) {
        return listAniBorder.stream().filter(aniBorder -> aniBorder.getSourceCard3D() == card3D).findFirst().orElse(null);
    }

    public static void stopAll(List<AnimationBorderIcon> listAniBorder) {
        for (AnimationBorderIcon aniBorder : listAniBorder) {
            aniBorder.stop();
        }
    }

    public static void stopAll(Map<?, AnimationBorderIcon> mapAniBorder) {
        mapAniBorder.values().forEach(AnimationBorderIcon::stop);
    }
}
