package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Group of card meshes:<br>
 * 1) Face mesh that displays the card image set on it (hidden while no image set is assigned).<br>
 * 2) Edge mesh.<br>
 * 3) Back-face mesh that shows the card back.
 */
public class Card3D extends Group3D implements Disposable {

    /**
     * Starts as a fresh index located in the main or LRIG deck. It is replaced through
     * setCardIndex, swapCardIndex or adoptCardIndex, and is null after dispose.
     */
    private CardIndex cardIndex; // initially, it is instance of index of deck card.
    private ShatteredCard shatter;
    private Plane glow;
    private Zone zoneOwner;
    private final CardMeshPlane cardMeshFace; // face
    private final CardMeshEdge cardMeshEdge; // edge
    private final CardMeshPlane cardMeshBack; // back-face
    private final CardViewUnderCardsButton buttonViewUnderCards = new CardViewUnderCardsButton();

    public Card3D(Deck.DeckType deckType) {
        this.cardIndex = new CardIndex(
                deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.DECK_MAIN : GameConst.CardLocation.DECK_LRIG);
        this.cardMeshFace = new CardMeshPlane(null);
        this.cardMeshFace.setVisible(false); // shown once an image set is assigned
        this.cardMeshEdge = new CardMeshEdge(deckType);
        this.cardMeshBack = new CardMeshPlane(
                deckType == Deck.DeckType.MAIN ? ImageCache.BACK_MAIN : ImageCache.BACK_LRIG);
        // The edge mesh is 4 units deep. The face sits at z -4 on the far side of the edge, while
        // the back stays at z 0, turned 180 degrees to face the other way.
        this.cardMeshFace.setTransZ(-4);
        this.cardMeshBack.setRotateY(180);
        this.getChildren().addAll(cardMeshFace, cardMeshEdge, cardMeshBack);
        // A pivot at z -2 is halfway through the 4-unit thickness, so flipping the card turns it
        // about its own middle.
        this.setPivot(0, 0, -2);
        this.installMouseEvents();
    }

    public final void installMouseEvents() {
        setOnMouseEntered((MouseEvent e) -> {
            // The preview shows only for an indexed card whose face is visible and has an image
            // set. Holding Alt skips it.
            if (cardIndex.getIndexedInstance() != null && !e.isAltDown() && cardMeshFace.isVisible()
                    && cardIndex.getImageSet() != null) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
                // The preview of a card not owned stays locked until the pointer leaves, where it
                // is unlocked again.
                if (!CardIndex.isOwnCard(cardIndex)) {
                    UI.getTabGame().getFieldSceneOverlay().getCardPreview().setLocked(true);
                }
            }
            // A card outside any zone skips zone forwarding and the under-cards button.
            if (this.zoneOwner != null) {
                // fire the zone first to properly highlight beyond zone boundary area
                if (zoneOwner instanceof FieldZone fieldZone) {
                    fieldZone.getZoneMesh().fireEvent(e);
                }
                // fire zone overlay if this is the top card.
                if (this == zoneOwner.getTopCard() && zoneOwner.getTotalCards() >= 2
                        && CardViewUnderCardsButton.getAllowedUnderTargetsList().isEmpty()) {
                    // do not allow button view if enemy hand/deck, and not a leader/lrig card (invalid target)
                    if (GameConst.CardLocation.isPublic(zoneOwner.getZoneLocation())
                            && zoneOwner.getZoneLocation() != GameConst.CardLocation.ENER
                            && zoneOwner.getZoneLocation() != GameConst.CardLocation.REVEALED
                            || !zoneOwner.isFlipped() && (zoneOwner
                                    .getZoneLocation() == GameConst.CardLocation.DECK_LRIG) && (!Game.getCurrentGame()
                                            .isNeutralPerspectiveGame())) {
                        // Reached only for the top card of a zone holding two or more cards while
                        // no under-target list is active. Because && binds tighter than ||, it
                        // also needs a public zone other than ENER or REVEALED, or an unflipped
                        // LRIG deck outside a neutral perspective game.
                        showViewCardsUnderButton();
                    }
                }
            }
        });
        setOnMouseExited((MouseEvent e) -> {
            if (this.zoneOwner != null) {
                if (zoneOwner instanceof FieldZone fieldZone) {
                    fieldZone.getZoneMesh().fireEvent(e);
                }
                // The button stays attached while an under-target list is active and is removed
                // only once that list is empty.
                if (CardViewUnderCardsButton.getAllowedUnderTargetsList().isEmpty()) {
                    hideViewCardsUnderButton();
                }
            }
            // Always unlocks, so a lock set on entering a card not owned ends when the pointer
            // leaves.
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().setLocked(false);
        });
        setOnMouseClicked((event) -> {
            // Clicks report this card itself; a substitute reports its source instead.
            Game.getCurrentGame().getPlayerControl().onCardClicked(Card3D.this);
        });
    }

    public void showViewCardsUnderButton() {
        // Repeated enter events must not add the button node a second time.
        if (this.getChildren().contains(buttonViewUnderCards)) {
            return;
        }
        // The button sits 20 units off the side that currently faces out: +20 when the card is
        // turned 180, otherwise -20, past the face at -4. It copies the card's Y rotation so both
        // face the same way.
        buttonViewUnderCards.setTransZ(this.getRotateY() == 180 ? 20 : -20);
        buttonViewUnderCards.setRotateY(this.getRotateY());
        buttonViewUnderCards.setOwnerZone(zoneOwner);
        this.getChildren().add(buttonViewUnderCards);
    }

    public void hideViewCardsUnderButton() {
        this.getChildren().remove(buttonViewUnderCards);
    }

    public CardViewUnderCardsButton getViewUnderCardsButton() {
        return this.buttonViewUnderCards;
    }

    /**
     * Updates this card's image from the set {@code CardIndex}
     */
    public void updateImageSet() {
        // Should run on the FX thread, as the setCardIndex note says. Without an image set the
        // face texture is cleared and hidden, leaving only the back.
        if (cardIndex.getImageSet() != null) {
            cardMeshFace.setDefaultTexture(ImageCache.INSTANCE.getCardImage(cardIndex.getImageSet()));
            cardMeshFace.setVisible(true);
        } else {
            cardMeshFace.setDefaultTexture(null);
            cardMeshFace.setVisible(false);
        }
    }

    /**
     * @deprecated {@code updateImageSet} should be called in the FX thread only. If you set the cardIndex in a
     * non-FX thread, call updateImageSet separately in the FX thread, or use swapCardIndex() in the FX thread
     * instead.<br>
     * Sets index of this {@code Card3D}, then calls {@code updateImageSet}.
     * @param cardIndex The CardIndex to set for this card face.
     */
    @Deprecated
    public void setCardIndex(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
        // Points the index back at this card, so disposing this card also clears the index's
        // source.
        this.cardIndex.setSourceCard3D(this); // if source mapping is changed
        updateImageSet();
    }

    /**
     * Takes over the card index of the given card without changing the index's source card.
     */
    final void adoptCardIndex(Card3D card3D) {
        // Unlike setCardIndex, this leaves the index's source on the other card, so disposing this
        // card leaves that mapping alone.
        cardIndex = card3D.getCardIndex();
        updateImageSet();
    }

    /**
     * Swaps the card index of this card with the given card and updates both images.
     * @param card3D The source card that is made to swap cardIndex with this Card3D
     */
    public void swapCardIndex(Card3D card3D) {
        CardIndex cardIndexOriginal = this.cardIndex;
        CardIndex cardIndexOther = card3D.getCardIndex();
        // Both indexes get their source re-pointed. If both cards hold the same index, its source
        // ends on card3D.
        this.cardIndex = cardIndexOther;
        this.cardIndex.setSourceCard3D(this);
        this.updateImageSet();
        card3D.cardIndex = cardIndexOriginal;
        card3D.cardIndex.setSourceCard3D(card3D);
        card3D.updateImageSet();
    }

    /**
     * This is a shortcut of {@code getCardIndex().setImageSet} followed by {@code updateImageSet}
     */
    public void setImageSet(int idCard, String imageSet) {
        // Calls updateImageSet directly, so the same FX-thread rule as setCardIndex applies.
        cardIndex.setImageSet(idCard, imageSet);
        updateImageSet();
    }

    /**
     * Clears the image set of the card index, unless abilities of this card are still awaiting resolution, in
     * which case it is cleared after the final resolution. Does not actually remove it from zone.
     */
    public void clearCardIndex() {
        // Nothing is cleared in a public location. In a player-private location, only a card not
        // owned is cleared, and never in a neutral perspective game. Any other location is always
        // cleared.
        if (!GameConst.CardLocation.isPublic(cardIndex.getLocation())
                && (!GameConst.CardLocation.isPlayerPrivate(cardIndex.getLocation())
                || !CardIndex.isOwnCard(cardIndex) && !Game.getCurrentGame().isNeutralPerspectiveGame())) {
            EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor()
                    .getPlayerBucket(cardIndex.getCurrentOwnerSafe());
            // While the owner's bucket still has abilities awaiting this index, the clear is
            // handed to the bucket to run after final resolution.
            if (sourceBucket.hasNoAwaitingAbilities(cardIndex)) {
                cardIndex.clearImageSet();
                // The index is cleared on the calling thread, while the mesh update is queued to
                // the FX thread.
                FX.run(this::updateImageSet);
            } else {
                sourceBucket.setClearCardIndexAfterFinalResolution(cardIndex);
            }
        }
    }

    public CardMeshPlane getVisibleMesh() {
        // Shows the back mesh when the index has no instance or the card is turned 180 about Y.
        return getCardIndex().getIndexedInstance() != null && getRotateY() != 180 ? cardMeshFace : cardMeshBack;
    }

    public CardMeshPlane getCardMeshFace() {
        return cardMeshFace;
    }

    public CardMeshPlane getCardMeshBack() {
        return cardMeshBack;
    }

    /**
     * Returns the card index associated with this mesh.<br>
     * Face-up cards will display an image as set in the index, while face-down cards or invalid index will display the
     * card back instead. NOT {@code null}-safe.
     * @return CardIndex of the image card.
     */
    public CardIndex getCardIndex() {
        return cardIndex;
    }

    /**
     * Sets the owner zone of this card.
     * @param zone The owner zone
     */
    public void setOwnerZone(Zone zone) {
        zoneOwner = zone;
    }

    /**
     * Gets the owner zone of this card.<br>
     * NOT {@code null}-safe.
     * @return The owner zone for this card.
     */
    public Zone getOwnerZone() {
        return zoneOwner;
    }

    public void showFace() {
        cardMeshFace.setVisible(true);
    }

    public void showBack() {
        cardMeshBack.setVisible(true);
    }

    public void hideFace() {
        cardMeshFace.setVisible(false);
    }

    public void hideBack() {
        cardMeshBack.setVisible(false);
    }

    public void setShouldClearImageSet(boolean set) {
        if (set) {
            Game.getCurrentGame().getGameData().addPrivateCardImageSetToClear(this);
        } else {
            Game.getCurrentGame().getGameData().removePrivateCardImageSetToClear(this);
        }
    }

    /**
     * Whether this card is marked in the game data as a private card whose image set is to be cleared.
     * @return Whether or not to hide the card index images
     */
    public boolean shouldClearImageSet() {
        return Game.getCurrentGame().getGameData().shouldClearPrivateCardImageSet(this);
    }

    public static boolean isFaceUpOnField(Card3D card3D) {
        // Null-safe. A card flagged KILL_ME does not count, even while face up on the field.
        return card3D != null && card3D.getCardIndex().getIndexedInstance() != null && card3D.getCardIndex().isFaceUp()
                && GameConst.CardLocation.isOnField(card3D.getCardIndex().getLocation())
                && !card3D.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME);
    }

    public static boolean isMainDeckCard(Card3D card3D) {
        // Decided by the back texture picked in the constructor. A Card3DSubstitute is always
        // built as MAIN, so it counts as a main deck card.
        return card3D != null && card3D.getCardMeshBack().getDefaultTexture().equals(ImageCache.BACK_MAIN);
    }

    public static Game.GamePlayerRole getCurrentOwner(Card3D card3D) {
        // Needs a card with an owner zone. A flipped zone belongs to the opponent of the local
        // player role.
        return card3D.getOwnerZone().isFlipped()
                ? Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole())
                : Game.getCurrentGame().getPlayerRole();
    }

    /**
     * Shows the relevant card back on the face mesh of a private card.
     * @param isMainDeckCard Whether to show the main deck card back instead of the LRIG deck card back
     */
    public void showAsPrivate(boolean isMainDeckCard) {
        // Puts a card back texture on the face mesh as well, so both sides show a back without
        // touching the index.
        cardMeshFace.setDefaultTexture(isMainDeckCard ? ImageCache.BACK_MAIN : ImageCache.BACK_LRIG);
        cardMeshFace.setVisible(true);
    }

    /**
     * Clears the face mesh texture and hides it, so only the card back remains visible.
     */
    public void hidePrivate() {
        cardMeshFace.setDefaultTexture(null);
        cardMeshFace.setVisible(false);
    }

    public void shatter() {
        // A second call while shattered does nothing.
        if (shatter != null) {
            return;
        }
        hideFace();
        hideBack();
        // The hidden edge also marks the card as shattered for glow().
        cardMeshEdge.setVisible(false);
        shatter = new ShatteredCard(this);
        getChildren().add(shatter);
    }

    public void removeShatter() {
        if (shatter == null) {
            return;
        }
        showFace();
        showBack();
        cardMeshEdge.setVisible(true);
        getChildren().remove(shatter);
        // Detached before disposal; the field is then nulled so shatter() can run again.
        shatter.dispose();
        shatter = null;
    }

    public ShatteredCard getShatter() {
        return shatter;
    }

    public void glow(Color color) {
        if (!cardMeshEdge.isVisible()) { // shattered card
            return;
        }
        if (glow == null) {
            // Created once and sized from its texture. It is added to the player field of this
            // card's zone rather than to this group, so it follows the card through the translate
            // and rotate callbacks, kept 2 units lower in Z.
            Image texture = ImageCache.INSTANCE.getImage("textures/gfx/card_glow.png");
            glow = new Plane((int) texture.getWidth(), (int) texture.getHeight(), texture);
            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zoneOwner)).getChildren()
                    .add(glow);
            glow.setRotate(this);
            glow.setTranslate(this);
            glow.setTransZ(glow.getTransZ() - 2);
            setOnTranslated((x, y, z) -> {
                glow.setTranslate(x, y, z - 2);
            });
            setOnRotated((y, p, r) -> {
                glow.setRotate(y, p, r);
            });
        } else {
            // A reused glow moves to the front again so its color draws over earlier glows.
            glow.toFront();
            glow.setVisible(true);
        }
        glow.getMaterial().setDiffuseColor(color);
    }

    // call this if any card has been removed to maintain color order properly.
    public void updateGlowOrder() {
        if (glow != null && glow.isVisible()) {
            glow.toFront();
        }
    }

    public void removeGlow() {
        if (glow != null) {
            // Hidden, not removed, so the next glow() reuses the plane and its callbacks.
            glow.setVisible(false);
        }
    }

    @Override
    public void dispose() {
        // Handlers are cleared first so no event reaches the card while its parts are disposed.
        this.setOnMouseEntered(null);
        this.setOnMouseExited(null);
        this.setOnMouseClicked(null);
        cardMeshFace.dispose();
        cardMeshBack.dispose();
        buttonViewUnderCards.dispose();
        // Does nothing when not shattered; otherwise it disposes the fragments.
        removeShatter();
        clearVectorHandlers();
        glow = null;
        zoneOwner = null;
        if (cardIndex.getSourceCard3D() == this) { // if not a substitute, clear the CardIndex's source too
            cardIndex.setSourceCard3D(null);
        }
        // From here on getCardIndex returns null, and methods that read the index throw.
        cardIndex = null;
    }
}
