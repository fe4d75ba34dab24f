package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Vector3D;

/**
 * Base for card zones: keeps cards bottom to top and notifies its resolver and update handlers on
 * every add and remove.
 */
public abstract class Zone implements Disposable {

    private final int width;
    private final int height;

    /**
     * Animation target for one card: its position at fraction f is start - diff * f, reaching the
     * target at f = 1.
     */
    protected record RearrangeAnimationData(Card3D card3D, double start, double diff) {
    };

    @FunctionalInterface
    public interface OnRearrangeAnimationInterpolateHandler {
        // Called along the interpolation progress of 1 animation
        // frac: 0.0 -> 1.0
        void interpolate(double frac);

        enum RearrangeType {
            /**
             * A card was added to the zone.
             */
            CARD_ADDED,

            /**
             * A card was removed from the zone.
             */
            CARD_REMOVED
        }

    }

    public enum ZonePosition {
        TOP, BOTTOM;
    }

    /**
     * A Zone List of {@link Card3D} cards, starting index 0 at the bottom, index x at the top. 
     */
    private List<Card3D> listCards = new ArrayList<>();
    /**
     * Null until the first handler is registered, and reset to null when the last one is removed.
     */
    private List<Runnable> handlersOnZoneUpdated;

    /**
     * The single user-defined handler
     */
    private OnRearrangeAnimationInterpolateHandler handlerAni;

    // -1 until a card index has been modified
    private int lastModifiedIndex = -1;

    /**
     * Shared default. Replacing it disposes the old resolver only if it is Disposable.
     */
    private PrivateCardResolver privateCardResolver = SequentialPrivateCardResolver.INSTANCE;

    public Zone(int width, int height) {
        // The static flip setting is copied at construction; later setShouldFlip calls do not
        // change existing zones.
        this.isFlipped = shouldFlip;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final void setPrivateCardResolver(PrivateCardResolver resolver) {
        // A null resolver is ignored and the current one is kept.
        if (resolver == null)
            return;

        // The replaced resolver's caches are dropped, so chosen marks made through it are lost.
        if (privateCardResolver instanceof Disposable disposable)
            disposable.dispose();

        this.privateCardResolver = resolver;
    }

    /* ===== Handling anims effects ===== */

    /**
     * Prepare the animation
     * @param rearrangeType
     * @param addPosition
     */
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType,
            ZonePosition addPosition) {
        // Optional implementation
    }

    /**
     * Interpolate a certain fraction in the animation (0.0 -> 1.0). 
     * @param frac 
     */
    public final void interpolateRearrangeAnimation(double frac) {
        if (handlerAni != null) {
            handlerAni.interpolate(frac);
        }
    }

    /**
     * Overrides the index that getNextCardOriginAbsolute reads as the start position of a card
     * moving out of this zone.
     */
    public final void prepareNextModifiedIndex(int lastModifiedIndex) {
        this.lastModifiedIndex = lastModifiedIndex;
    }

    /**
     * Sets the only interpolation handler related to the rearrange animation. 
     * Can only have 1 per zone.
     * @param handler 
     */
    public final void setOnRearrangeAnimationInterpolate(OnRearrangeAnimationInterpolateHandler handler) {
        this.handlerAni = handler;
    }

    /* ===== Add/remove cards ===== */

    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
        // The owner zone is set before the card enters the list or any handler runs.
        card3D.setOwnerZone(this);

        if (addPosition == ZonePosition.TOP) {
            listCards.add(card3D);
        } else {
            // Insert the card after all under visuals belonging to Zone cards
            int pos = 0;
            // A bottom insert passes over leading cards whose under category is ZONE, so they stay
            // beneath. For example, [Z, Z, A] puts the new card at index 2.
            while (!listCards.isEmpty() && pos < listCards.size()
                    && listCards.get(pos).getCardIndex().getUnderType().underCategory == GameConst.CardUnderCategory.ZONE)
                pos++;
            listCards.add(pos, card3D);
        }

        lastModifiedIndex = listCards.indexOf(card3D);

        // The resolver is notified before handlers run, so handlers see a flagged cache.
        privateCardResolver.onCardAdded(card3D);

        // Handlers run before the clear flag below is set, so they still see the card's previous
        // flag. Subclasses that adjust the flag must do so after this call.
        updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED);

        // **** CLEANUP LOGIC ****
        /*
         * This card should be set as "should clear" if and only if
         * we know that the image is inside a private zone with indexed instance
         * And for player private cards, if this is the opponent card
         */
        card3D.setShouldClearImageSet(
                card3D.getCardIndex().getIndexedInstance() != null
                        && !GameConst.CardLocation.isPublic(this.getZoneLocation())
                        && (!GameConst.CardLocation.isPlayerPrivate(this.getZoneLocation())
                                || !CardIndex.isOwnCard(card3D.getCardIndex())));
    }

    public void removeCardFromZoneList(Card3D card3D) {
        // Taken before removal, so it is the index the card left, or -1 if it was not listed.
        lastModifiedIndex = listCards.indexOf(card3D);
        listCards.remove(card3D);

        privateCardResolver.onCardRemoved(card3D);

        updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_REMOVED);
    }

    /* ===== Handlers ===== */

    public final void setOnZoneUpdated(Runnable handler) {
        if (handlersOnZoneUpdated == null) {
            handlersOnZoneUpdated = new ArrayList<>();
        }

        handlersOnZoneUpdated.add(handler);
    }

    public final void removeOnZoneUpdatedHandler(Runnable handler) {
        // Removal uses equals, so the same Runnable instance that was registered must be passed.
        if (handlersOnZoneUpdated != null && handlersOnZoneUpdated.remove(handler) && handlersOnZoneUpdated.isEmpty()) {
            handlersOnZoneUpdated = null;
        }
    }

    /* ===== Get/query zone cards ===== */

    public final Card3D getTopCard() {
        return getTopCard(0);
    }

    /**
     * Cards with the highest index are at the top of the zone, and the lowest at the bottom.
     * <br>
     * Return null if the offset is larger than total size - 1.
     * @param offset 0 = top card, 1 = 1 card below the top
     * @return the card from the top of the zone, minus the offset
     */
    public final Card3D getTopCard(int offset) {
        // Example: with 5 cards, offset 0 gives index 4, and offset 5 gives -1 and so null. The
        // offset must not be negative.
        int arrayId = getTotalCards() - 1 - offset;
        return arrayId >= 0 ? getZoneCardList().get(arrayId) : null;
    }

    public final Card3D getBottomCard() {
        return getBottomCard(0);
    }

    /**
     * Cards with the highest index are at the top of the zone, and the lowest at the bottom.
     * <br>
     * Return null if offset is {@code <} 0 or {@code >} than total size - 1.
     * @param offset 0 = bottom card, 1 = 1 card above the bottom
     * @return the card from the bottom of the zone, plus the offset
     */
    public final Card3D getBottomCard(int offset) {
        return offset >= 0 && offset < getTotalCards() ? getZoneCardList().get(offset) : null;
    }

    public final void swapWithKnownAlternativeIfAvailable(Card3D chosenCard3D) {
        swapWithKnownAlternativeIfAvailable(chosenCard3D, null);
    }

    public final void swapWithKnownAlternativeIfAvailable(Card3D chosenCard3D, List<Card3D> picks) {
        // A card known to both players is kept as is.
        if (chosenCard3D.getCardIndex().isKnownByBothPlayers())
            return;

        // Looks for a card with the same image set that both players know and that is neither
        // marked as chosen nor in picks. Each candidate must have a non-null image set.
        this.getZoneCardList().stream()
                .filter(card3D -> card3D.getCardIndex().getImageSet()
                        .equals(chosenCard3D.getCardIndex().getImageSet())
                        && card3D.getCardIndex().isKnownByBothPlayers()
                        && !isCardMarkedAsChosen(card3D)
                        && (picks == null || !picks.contains(card3D)))
                .findFirst()
                .ifPresent(card3D -> {
                    CardIndex cardIndexAlt = card3D.getCardIndex();
                    CardIndex cardIndexChosen = chosenCard3D.getCardIndex();

                    int chosenId = cardIndexChosen.getId();
                    int altId = cardIndexAlt.getId();

                    // The two cards exchange CardIndex objects, so the chosen card carries the
                    // known card's data. IDs were read beforehand for the log.
                    chosenCard3D.setCardIndex(cardIndexAlt);
                    card3D.setCardIndex(cardIndexChosen);
                    Log.printMessage("!swapped: " + chosenId + " -> " + altId);
                });
    }

    public final void markCardAsChosen(Card3D card3D) {
        Log.printMessage("MARKED AS CHOSEN >>> " + card3D);
        privateCardResolver.markCardAsChosen(card3D);
    }

    private boolean isCardMarkedAsChosen(Card3D card3D) {
        return privateCardResolver.isCardMarkedAsChosen(card3D);
    }

    public Card3D getPrivateCard(String imageSet, int cardId, ZonePosition zonePosition) {
        return privateCardResolver.getPrivateCard(this, imageSet, cardId, zonePosition);
    }

    /* ===== Set/get singular card vectors ===== */

    public final int getTotalCards() {
        return listCards.size();
    }

    /**
     * The live list is returned, so changes to it bypass the resolver and handlers.
     */
    public final List<Card3D> getZoneCardList() {
        return listCards;
    }

    public final int getLastModifiedIndex() {
        return lastModifiedIndex;
    }

    /**
     * Returns the position of the next card added on top, i.e. {@link #node}'s origin plus the card offset.
     * @return the origin of the next card
     */
    public final Vector3D getNextCardOrigin() {
        return getNextCardOrigin(ZonePosition.TOP);
    }

    public Vector3D getNextCardOrigin(ZonePosition addPosition) {
        Vector3D origin = new Vector3D(node, Vector3D.VectorType.ORIGIN);
        // A top add lands in the slot after the current top card (index = size); a bottom add
        // lands in slot 0.
        Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);

        return Vector3D.add(origin, offset);
    }

    public final Vector3D getNextCardRotation() {
        return getNextCardRotation(ZonePosition.TOP);
    }

    public Vector3D getNextCardRotation(ZonePosition addPosition) {
        return getCardRotation(addPosition == ZonePosition.TOP ? listCards.size() : 0);
    }

    /**
     * Scene-space vector from the start zone's last modified card to this zone's next slot. The
     * start takes only Z from the card offset; X and Y come from the zone node.
     */
    public final Vector3D getNextCardOriginAbsolute(Zone zoneStart, ZonePosition addPosition) {

        Point2D zoneStartScenePos = zoneStart.getNode().localToScene(0, 0);
        Vector3D originStart = new Vector3D(zoneStartScenePos.getX(), zoneStartScenePos.getY(),
                zoneStart.getCardOriginOffset(zoneStart.getLastModifiedIndex()).getZ());

        Point2D zoneEndScenePos = node.localToScene(0, 0);
        Vector3D originEnd = new Vector3D(zoneEndScenePos.getX(), zoneEndScenePos.getY(), 0);

        Vector3D offset = getCardOriginOffset(addPosition == ZonePosition.TOP ? listCards.size() : 0);

        return Vector3D.subtract(Vector3D.add(originEnd, offset), originStart);
    }

    /**
     * Offset of the card at the given index relative to the zone's origin.
     * 
     * @param i the given index of the card on said zone
     * @return the offset of the said card
     */
    protected Vector3D getCardOriginOffset(int i) {
        // By default every card sits on the zone origin; subclasses supply per-index offsets.
        return Vector3D.ZERO;
    }

    protected Vector3D getCardRotation(int i) {
        return Vector3D.ZERO;
    }

    /* ===== Zone Settings ===== */

    public abstract GameConst.CardLocation getZoneLocation();

    /**
     * The base ignores the rearrange type and runs handlers in registration order.
     */
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        if (handlersOnZoneUpdated != null) {
            for (Runnable handler : handlersOnZoneUpdated) {
                handler.run();
            }
        }
    }

    /**
     * Swaps the whole list without notifying the resolver or handlers.
     */
    final void setZoneListData(List<Card3D> listCards) {
        this.listCards = listCards;
    }

    @Override
    public void dispose() {
        this.listCards = null;

        // The resolver is disposed with the zone, so its caches go too.
        if (privateCardResolver instanceof Disposable disposable)
            disposable.dispose();

        handlersOnZoneUpdated = null;
        handlerAni = null;
    }

    /* ===== Options ===== */

    private static boolean shouldFlip;
    private final boolean isFlipped;

    public final boolean isFlipped() {
        return isFlipped;
    }

    public static boolean getShouldFlip() {
        return shouldFlip;
    }

    public static void setShouldFlip(boolean flip) {
        Zone.shouldFlip = flip;
    }

    private final Group3D node = new Group3D();

    public final Group3D getNode() {
        return node;
    }

    public static Game.GamePlayerRole getZoneOwner(Zone zone) {
        return getZoneOwner(zone.isFlipped());
    }

    public static Game.GamePlayerRole getZoneOwner(boolean isFlipped) {
        // A flipped zone belongs to the current player's opponent.
        return isFlipped ? Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole())
                : Game.getCurrentGame().getPlayerRole();
    }

}
