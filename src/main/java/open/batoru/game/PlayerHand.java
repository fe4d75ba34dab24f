/*
 * Hand zone that lays out a player's cards in a row on a tilted group and gives each card its own
 * hover animation. addCardToZoneList creates a Card3DHoverAnimation for the card and stores it in
 * a map keyed by the card. removeCardFromZoneList stops that animation, drops it and returns mouse
 * handling to the card. setHoverAnimationLock lets other code freeze a card's hover state. The
 * card origin offsets, rotation and rearrange interpolation override the Zone hooks that place and
 * move the cards.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationHandHover;
import open.batoru.ui.UI;

/**
 * A class to represent a player's hand.
 * 
 */
public class PlayerHand extends Zone {

    /* Card 3D Objects */

    private final Vector3D CARD_ROTATION = new Vector3D(30d, 0, 0);
    /**
     * Used only when the game uses a neutral perspective and this hand is flipped; it also turns
     * the card 180° about Z.
     */
    private final Vector3D CARD_ROTATION_NEUTRAL = new Vector3D(60d, 0, 180d);

    /**
     * Holds one hover model per card currently in the hand; removing a card without a model here
     * would fail in uninstallHandHover.
     */
    private final Map<Card3D, Card3DHoverAnimation> hoverAnimations = new HashMap<>();

    /**
     * A card hover animation model.
     */
    public static class Card3DHoverAnimation implements Disposable {

        private PlayerHand hand;
        private Card3D card3D;
        private AnimationHandHover aniHover;
        /**
         * Records the direction of the last animation that actually started; calls skipped while
         * locked leave it unchanged.
         */
        private boolean wasLastAniForward;
        private boolean isLocked;

        public Card3DHoverAnimation(PlayerHand hand, Card3D card3D) {
            this.hand = hand;
            this.card3D = card3D;
            // Entering updates the card preview, unless the card has no indexed instance or Alt is
            // held, and then raises the card; leaving plays the reverse.
            card3D.setOnMouseEntered(e -> {
                if (card3D.getCardIndex().getIndexedInstance() != null && !e.isAltDown()) {
                    UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
                }
                card3D.updateGlowOrder();
                playHoverAnimation(true);
            });
            card3D.setOnMouseExited(e -> {
                playHoverAnimation(false);
            });
        }

        /**
         * Locked models ignore both directions, so a card raised before locking stays raised.
         */
        private void playHoverAnimation(boolean isForward) {
            if (isLocked) {
                return;
            }
            wasLastAniForward = isForward;
            // The running animation is stopped before a new one starts, so at most one hover
            // animation per card runs at a time.
            if (aniHover != null) {
                aniHover.stop();
            }
            aniHover = new AnimationHandHover(hand.getNode(), card3D, isForward);
            aniHover.play();
        }

        /**
         * @return AnimationHandHover
         */
        public AnimationHandHover getAnimation() {
            return aniHover;
        }

        /**
         * @param set Set the lock on this hover animation.
         */
        public void setLocked(boolean set) {
            isLocked = set;
            // On unlock, if the card was left raised and the pointer is no longer over it, the
            // lowering animation that was skipped while locked is played now.
            if (!set && wasLastAniForward && !card3D.hoverProperty().get()) {
                playHoverAnimation(false);
            }
        }

        /**
         * @return Whether or not this hover animator is locked.
         */
        public boolean isLocked() {
            return isLocked;
        }

        @Override
        public void dispose() {
            // Setting the handlers to null removes the hover model's hold on the card's mouse
            // events before the references are dropped.
            card3D.setOnMouseEntered(null);
            card3D.setOnMouseExited(null);
            hand = null;
            card3D = null;
            if (aniHover != null) {
                aniHover.stop();
            }
            aniHover = null;
        }

    }

    /**
     * @param x X position of the hand group.
     * @param y Y position of the hand group.
     */
    public PlayerHand(double x, double y) {
        // The hand group is pushed to z = -160 and tilted 30° about X.
        super(0, 349);
        getNode().setTranslate(x, y, -160);
        getNode().setRotateX(30);
        if (isFlipped()) {
            // A flipped hand tilts its cards 90° about X instead of 30°.
            CARD_ROTATION.setX(90d);
        }
        setPrivateCardResolver(new RandomizedPrivateCardResolver());
    }

    /**
     * @param offsetIndex An array index.
     * @return The 'X' axis offset for a specific card on the hand.
     */
    private double calculateCardOffset(int offsetIndex) {
        // With 0 cards the offset is 0. mid = total / 2, and indexes below mid take a negative
        // sign.
        int total = getTotalCards();
        if (total == 0) {
            return 0;
        }
        int mid = total / 2;
        int sign = (offsetIndex < mid ? -1 : 1);
        // For an even total the result is ±250 × mid, or 0 at index mid; with 4 cards, indexes 0
        // and 1 give -500, index 2 gives 0 and index 3 gives 500.
        if (total % 2 == 0) {
            return (offsetIndex == mid ? 0 : (250 + (250 * (mid - 1))) * sign);
        }
        // For an odd total the size of the offset depends only on the total; with 3 cards it is
        // 125 + 250 × 1 = 375, negative for index 0 and positive for indexes 1 and 2.
        return (125f + (250f * ((float) (total - 1) / 2f))) * sign;
    }

    @Override
    protected Vector3D getCardOriginOffset(int offsetIndex) {
        return new Vector3D(calculateCardOffset(offsetIndex), 0, 0);
    }

    @Override
    protected Vector3D getCardRotation(int offsetIndex) {
        // When the perspective is neutral and the hand is flipped, the neutral rotation is used;
        // otherwise CARD_ROTATION is used, which the constructor set to 90° or 30°.
        return (Game.getCurrentGame().isNeutralPerspectiveGame() && isFlipped()) ? CARD_ROTATION_NEUTRAL : CARD_ROTATION;
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) { // hand ignores the zone position
        // Nothing is set up when no index was recorded as last modified (-1) or when the hand is
        // empty.
        if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty()) {
            return;
        }
        /* Setup Animations */
        final List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = 0; i < getTotalCards(); i++) {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransX();
            // Every card gets an end of 125, except that after a removal the cards before the
            // removed index get -125, so they take the opposite sign.
            double end = 125;
            if (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED && i < getLastModifiedIndex()) {
                end *= -1;
            }
            listData.add(new RearrangeAnimationData(card3D, start, end));
        }
        // Each card's x starts at its recorded start when frac is 0 and moves by its diff scaled
        // by frac as the animation advances.
        setOnRearrangeAnimationInterpolate(frac -> {
            listData.forEach(data -> {
                data.card3D().setTransX(data.start() - (data.diff() * frac));
            });
        });
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
        super.addCardToZoneList(card3D, addPosition);
        // The hover model is added after the base class has added the card.
        installHandHover(card3D);
        /* Show Card Preview */
        if (card3D.getCardIndex().getIndexedInstance() != null && CardIndex.isOwnCard(card3D.getCardIndex())) {
            // Only the player's own cards that have an indexed instance update the preview when
            // they enter the hand.
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
        }
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        // Shatter and glow are removed before the base class takes the card out of the list, and
        // the hover model is dropped afterwards.
        card3D.removeShatter();
        card3D.removeGlow();
        super.removeCardFromZoneList(card3D);
        uninstallHandHover(card3D);
    }

    /**
     * Install a card-hover animation model to a card.
     * 
     * @param card3D Card3D
     */
    public void installHandHover(Card3D card3D) {
        hoverAnimations.put(card3D, new Card3DHoverAnimation(this, card3D));
    }

    /**
     * Remove a card-hover animation model from a card.
     * 
     * @param card3D Card3D
     */
    public void uninstallHandHover(Card3D card3D) {
        // Assumes the card was added through addCardToZoneList, which installs a hover model; any
        // running hover animation is stopped first.
        AnimationHandHover aniHover = hoverAnimations.get(card3D).getAnimation();
        if (aniHover != null) {
            aniHover.stop();
        }
        hoverAnimations.remove(card3D);
        // Mouse handling goes back to the card through installMouseEvents, since the hover model
        // had replaced the card's entered and exited handlers.
        card3D.installMouseEvents();
    }

    /**
     * Set the lock on the hand-hover animation.
     * 
     * @param card3D Card3D
     * @param set Whether the animation should be activated/deactivated.
     */
    public void setHoverAnimationLock(Card3D card3D, boolean set) {
        Card3DHoverAnimation card3DHover = hoverAnimations.get(card3D);
        // Cards that have no hover model are ignored.
        if (card3DHover != null) {
            card3DHover.setLocked(set);
        }
    }

    /**
     * @param card3D The card to check.
     * @return Whether or not the card is in this PlayerHand instance.
     */
    public boolean isCardInHand(Card3D card3D) {
        return getZoneCardList().contains(card3D);
    }

    @Override
    public int getWidth() {
        Group3D nodeFirst, nodeLast;
        // An empty hand is 0 wide and a single card is 250 wide; for more cards the width is
        // measured in scene coordinates from the bottom card to the top card.
        switch (getTotalCards()) {
            case 0:
                return 0;
            case 1:
                return 250;
            default:
                nodeFirst = getBottomCard();
                nodeLast = getTopCard();
                return (int) (nodeLast.localToScene(nodeLast.getBoundsInLocal()).getMaxX() - nodeFirst.localToScene(nodeLast.getBoundsInLocal()).getMinX());
        }
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.HAND;
    }

    @Override
    public void dispose() {
        // Every hover model is disposed, which stops its animation and removes its mouse handlers,
        // before the map is cleared and the base zone is disposed.
        hoverAnimations.values().forEach(Card3DHoverAnimation::dispose);
        hoverAnimations.clear();
        super.dispose();
    }

}
