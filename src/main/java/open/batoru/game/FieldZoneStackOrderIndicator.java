/*
 * Shows numbered card-shaped markers over a deck zone while the player picks an order for cards,
 * one marker per card. build creates the markers and highlights the first, and each next call
 * stamps the chosen card image onto the current marker and highlights the following one.
 * attachToZone slides the markers out along Z, and for a non-TOP position also pushes the zone's
 * cards aside, while detach plays the reverse and tidies up when it ends. The zone field doubles
 * as the attached flag, so one indicator serves at most one deck zone at a time.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Manages sequential animations and functions of the stack order indicators
 * that are shown on top of card stack zones while a player is being prompted to
 * reorder cards.
 *
 */
public class FieldZoneStackOrderIndicator extends Group3D implements Disposable {

    /**
     * Sets the marker direction: TOP stacks markers toward negative Z, while other positions stack
     * toward positive Z and move the zone's cards out of the way.
     */
    private Zone.ZonePosition position;
    private ZoneDeck zone;
    /**
     * Index of the marker waiting for the next chosen card; it only increases.
     */
    private int pos = 0;
    private final List<CardIndicator> indicators = new ArrayList<>();

    /**
     * Markers get ids 1 to numCards, so for 3 cards on TOP their offsets are -80, -160 and -240.
     * numCards must be at least 1, because the first marker is selected at once.
     */
    public void build(Zone.ZonePosition position, int numCards) {
        this.position = position;
        CardIndicator indicator;
        for (int i = 1; i <= numCards; i++) {
            indicator = new CardIndicator(i, position);
            getChildren().add(indicator);
            indicators.add(indicator);
        }
        indicators.getFirst().select();
    }

    public void next(String imageSet) {
        CardIndicator prevIndicator = indicators.get(pos);
        prevIndicator.setCardImage(imageSet);
        // After the last marker is filled, pos equals the marker count and no marker is
        // highlighted.
        if (++pos < indicators.size()) {
            indicators.get(pos).select();
        }
    }

    /**
     * Adds this indicator to the bottom player field's children and positions
     * it on the top or bottom of a deck {@code Zone}, depending on order
     * position.
     *
     * @param zone  the deck {@code Zone} to attach to
     *
     * @return      the animation to run on attach; {@code null} if this
     *              indicator is currently in use by another deck zone
     */
    public TrackableAnimation attachToZone(ZoneDeck zone) {
        // Returns null while still attached, and also while a detach animation is still running,
        // because zone is cleared only in that animation's finish handler.
        if (this.zone != null) {
            return null;
        }
        zone.getNode().setMouseTransparent(true);
        setTranslate(zone.getNode().getTransX(), zone.getNode().getTransY(),
                zone.getNextCardOrigin(position).getZ());
        IndicatorMoveAnimation ani = new IndicatorMoveAnimation();
        // Allows 4 units per card, so 3 cards give 12.
        final double maxStackHeight = indicators.size() * 4.0d;
        // On TOP each marker moves from local Z 0 to its own negative offset; with 3 cards the
        // last one ends at -240 inside a group already lowered by 12.
        if (position == Zone.ZonePosition.TOP) {
            setTransZ(getTransZ() - maxStackHeight);
            for (CardIndicator indicator: indicators) {
                ani.addNode(indicator, 0, indicator.offset);
            }
        } else {
            // Example with 3 cards: maxHeight is 240 and cardHeightOffset is -252, so every card
            // in the zone slides 252 units along Z and the zone keeps that shift for cards placed
            // later. The group moves by -240, and the markers start together at local 240 and
            // spread out to 80, 160 and 240.
            final double maxHeight = indicators.getLast().offset;
            final double cardHeightOffset = -maxHeight - maxStackHeight;
            for (Card3D card3D: zone.getZoneCardList()) {
                ani.addNode(card3D, card3D.getTransZ(), cardHeightOffset);
            }
            zone.setCardHeightOffset(cardHeightOffset);
            setTransZ(getTransZ() - maxHeight);
            for (CardIndicator indicator: indicators) {
                ani.addNode(indicator, maxHeight, indicator.offset - maxHeight);
            }
        }
        UI.getTabGame().getFieldScene().getGameField()
                .getBottomPlayerField().getChildren().add(this);
        // The zone is recorded only after the animation is built; the caller must play the
        // returned animation.
        this.zone = zone;
        return ani;
    }

    public TrackableAnimation detach() {
        if (zone == null) {
            return null;
        }
        IndicatorMoveAnimation ani = new IndicatorMoveAnimation();
        // Each marker starts from its current Z and travels by minus its offset, so a marker
        // resting at its offset returns to local Z 0.
        if (position == Zone.ZonePosition.TOP) {
            for (CardIndicator indicator: indicators) {
                ani.addNode(indicator, indicator.getTransZ(), -indicator.offset);
            }
        } else {
            // In the 3-card example the cards move back by 252, undoing the shift from attach,
            // while every marker gathers at local 240.
            final double maxStackHeight = indicators.size() * 4.0d;
            final double maxHeight = indicators.getLast().offset;
            for (Card3D card3D: zone.getZoneCardList()) {
                ani.addNode(card3D, card3D.getTransZ(), maxHeight + maxStackHeight);
            }
            for (CardIndicator indicator: indicators) {
                ani.addNode(indicator, indicator.getTransZ(), maxHeight - indicator.offset);
            }
        }
        ani.setDelay(100.0d);
        // Cleanup waits for the animation, so zone stays non-null until then and blocks a new
        // attach. The zone is refreshed before its card height offset is reset to 0.
        ani.setOnAnimationFinished(() -> {
            zone.updateZone(null);
            UI.getTabGame().getFieldScene().getGameField()
                    .getBottomPlayerField().getChildren().remove(this);
            zone.setCardHeightOffset(0);
            zone = null;
        });
        return ani;
    }

    @Override
    public void dispose() {
        // Removes the hover handlers that setCardImage installs.
        for (CardIndicator indicator: indicators) {
            indicator.dispose();
        }
    }

    private static final class CardIndicator extends Plane implements Disposable {

        private final double offset;

        /**
         * Builds a 250 by 349 plane; its offset is id times 80, with the sign taken from the
         * position.
         */
        public CardIndicator(int id, Zone.ZonePosition position) {
            super(250, 349,
                    ImageCache.INSTANCE.getImage("textures/zones/overlay/card/order.png"));
            offset = id * 4.0d * 20.0d
                   * (position == Zone.ZonePosition.TOP ? -1 : 1);
            getMaterial().setDiffuseColor(Color.RED);
            setMouseTransparent(true);
        }

        public void select() {
            getMaterial().setDiffuseColor(Color.LIMEGREEN);
        }

        /**
         * Filling a marker turns it white, shows the card image and makes it respond to the mouse,
         * so hovering previews that card.
         */
        public void setCardImage(String imageSet) {
            getMaterial().setDiffuseColor(Color.WHITE);
            getMaterial().setDiffuseMap(ImageCache.INSTANCE.getCardImage(imageSet));
            setOnMouseEntered(event -> {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
            });
            setMouseTransparent(false);
        }

        @Override
        public void dispose() {
            setOnMouseEntered(null);
        }
    }

    /**
     * Moves several nodes along Z together in one cycle of length 100 with ease-out.
     */
    private static final class IndicatorMoveAnimation extends TrackableAnimation {

        private record IndicatorAnimationData(Group3D node, double start, double diff) {}
        private final List<IndicatorAnimationData> data = new ArrayList<>();

        public IndicatorMoveAnimation() {
            setStaticCycleDuration(100.0d);
            setInterpolator(Interpolator.EASE_OUT);
        }

        public void addNode(Group3D node, double startPos, double offset) {
            data.add(new IndicatorAnimationData(node, startPos, offset));
        }

        @Override
        protected void interpolate(double frac) {
            for (IndicatorAnimationData aniData: data) {
                aniData.node.setTransZ(aniData.start + (aniData.diff * frac));
            }
        }
    }
}
