/*
 * One stacked pile that is a private main or LRIG deck, or its public trash counterpart, picked by
 * the two constructor flags. Cards sink 4 units deeper per index, and private piles lie face down.
 * A card-count label rides on the top card's mesh and moves whenever the top changes. Private
 * cards are looked up through a randomized resolver.
 */
package open.batoru.game;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneDeck extends FieldZone {

    private static final Vector3D CARD_ROTATION_FACEDOWN = new Vector3D(0, 180, 0);

    private double heightOffset;
    private final Deck.DeckType deckType;
    private final boolean isPublicZone;
    private final FieldZoneNumbers zoneNumbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);

    public ZoneDeck(Deck.DeckType deckType, boolean isPublicZone, double x, double y) {
        // Public MAIN gives TRASH, public LRIG gives TRASH_LRIG, and private gives DECK_MAIN or
        // DECK_LRIG; getZoneLocation repeats this same mapping.
        super(x, y, 349, 450, isPublicZone ? (deckType == Deck.DeckType.MAIN ? FieldZone.ZoneType.TRASH
                : FieldZone.ZoneType.TRASH_LRIG) : (deckType == Deck.DeckType.MAIN ? FieldZone.ZoneType.DECK_MAIN
                        : FieldZone.ZoneType.DECK_LRIG));

        this.deckType = deckType;
        this.isPublicZone = isPublicZone;

        // getShouldFlip reads the static flag at construction, so changing it later does not turn
        // an existing label.
        if (getShouldFlip()) {
            zoneNumbers.setRotateZ(180);
        }

        zoneNumbers.setScale(1.2);
        zoneNumbers.setTransZ(-2);
        zoneNumbers.setValue(0);
        // The default sequential resolver is not Disposable, so this swap disposes nothing.
        setPrivateCardResolver(new RandomizedPrivateCardResolver());
    }

    public void setCardHeightOffset(double heightOffset) {
        this.heightOffset = heightOffset;
    }

    @Override
    protected Vector3D getCardOriginOffset(int i) {
        // Index 3 with a zero height offset gives z = -12.
        return new Vector3D(0, 0, -i * 4d + heightOffset);
    }

    @Override
    protected Vector3D getCardRotation(int i) {
        // Every index gets the same rotation, so the whole pile faces one way.
        return isPublicZone ? Vector3D.ZERO : CARD_ROTATION_FACEDOWN;
    }

    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
        super.addCardToZoneList(card3D, addPosition);

        // Narrows the flag super just computed: it stays set only in a private pile, and only for
        // a card put at the bottom or into the LRIG deck, so a card placed on top of the main deck
        // keeps it cleared.
        card3D.setShouldClearImageSet(card3D.shouldClearImageSet()
                && !isPublicZone && (addPosition == ZonePosition.BOTTOM || deckType == Deck.DeckType.LRIG));

        // A bottom insert moves the label only when it is the sole card; in JavaFX, adding a node
        // to a new parent detaches it from the old one.
        if (addPosition == ZonePosition.TOP || getTotalCards() == 1) {
            card3D.getVisibleMesh().getChildren().add(zoneNumbers);
        }
    }

    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        super.removeCardFromZoneList(card3D);
        // The last modified index is the removed card's former index, which equals the new size
        // only for the top card: with 5 cards, removing index 4 leaves 4.
        if (getLastModifiedIndex() == getTotalCards()) {
            if (getTotalCards() > 0) {
                getTopCard().getVisibleMesh().getChildren().add(zoneNumbers);
            } else {
                card3D.getVisibleMesh().getChildren().remove(zoneNumbers);
            }
        }
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        // The count is set before the handlers run, so they see the new value.
        zoneNumbers.setValue(getTotalCards());
        super.updateZone(rearrangeType);
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return isPublicZone ? (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.TRASH : GameConst.CardLocation.TRASH_LRIG)
                : (deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG);
    }

}
