/*
 * Holds the LRIG stack, where only the top card is live. It carries the state-flag listener that
 * adds or removes FROZEN and DRIVE texture layers. When its location is LRIG, it also carries an
 * external value on its limit that sums the limits of the assist LRIGs. Adding a card at the top
 * moves both to the newcomer, and cards beneath are reset and marked UNDER_GENERIC. Removing the
 * top card detaches both but passes only the limit value down, and resetListeners reattaches the
 * listener. Each face-up update recolours the background, publishes the top image set and then
 * runs the base update.
 */
package open.batoru.game;

import javafx.scene.paint.Color;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ModifiableVariable;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class ZoneLRIG extends FieldStackZone implements Disposable {
    
    private static final Vector3D CARD_ROTATION_FACEDOWN = new Vector3D(0,180,0);
    
    private final FieldBackground background;
    private final FieldZoneSpinner spinnerCoins;
    private FieldZoneNotificationCollaboLiver notificationCollaboLiver;
    private FieldZoneNotificationSubscribers notificationSubscribers;
    /**
     * Only one handler exists at a time; addListeners replaces it, so it belongs to the card in
     * lastListenerOwner.
     */
    private ModifiableVariable.OnValueChangedHandler<Integer> handleListenerStateFlags;
    /**
     * Card that currently holds handleListenerStateFlags, or null; resetListeners uses it to
     * detach the handler even after the top card changed.
     */
    private CardIndex lastListenerOwner;
    private ModifiableVariable.ExternalValue<Double> modExternalValueAssistLimit;
    
    public ZoneLRIG(double x, double y, FieldBackground background, FieldZoneSpinner spinnerCoins) {
        super(x, y, ZoneType.LRIG);
        this.background = background;
        this.spinnerCoins = spinnerCoins;
        
        // Finds the player field whose flip matches this zone, then adds the limit of the top card
        // in each assist zone, but only if its type is LRIG_ASSIST. Example: limits 1 and 2 give
        // 3, and an empty or non-assist slot adds 0.
        modExternalValueAssistLimit = () -> {
            double sum = 0;
            PlayerField field = UI.getTabGame().getFieldScene().getGameField()
                    .getPlayerFieldByZoneFlip(isFlipped());
            
            if (isOccupied(field.getLRIGAssistZoneLeft())) {
                CardIndex cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
                
                if (cardIndex.getCardReference().getType() == CardConst.CardType.LRIG_ASSIST) {
                    sum += cardIndex.getIndexedInstance().getLimit().getValue();
                }
            }
            
            if (isOccupied(field.getLRIGAssistZoneRight())) {
                CardIndex cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
                
                if (cardIndex.getCardReference().getType() == CardConst.CardType.LRIG_ASSIST) {
                    sum += cardIndex.getIndexedInstance().getLimit().getValue();
                }
            }
            
            return sum;
        };
    }
    
    @Override
    protected Vector3D getCardRotation(int i) {
        // Ignores i: the rotation depends only on whether the zone already holds cards, and it is
        // face down when the zone is empty.
        return getZoneCardList().isEmpty() ? CARD_ROTATION_FACEDOWN : Vector3D.ZERO;
    }
    
    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
        super.addCardToZoneList(card3D, addPosition);
        
        // Cards without an indexed instance skip all listener and limit bookkeeping.
        if (card3D.getCardIndex().getIndexedInstance() != null) {
            if (addPosition == ZonePosition.TOP) {
                // Read after the super call, so index 1 is the card one below the new top, which
                // is the one being covered.
                Card3D card3DTop = getTopCard(1);
                
                if (card3DTop != null) {
                    // The covered card loses its flag listener and texture layers, has its stats
                    // reset and is marked as lying under.
                    removeListeners(card3DTop.getCardIndex());
                    card3DTop.getCardMeshFace().clearTextureLayers();
                    card3DTop.getCardIndex().getIndexedInstance().resetStats();
                    card3DTop.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
                }

                // The assist sum moves from the covered card to the new one only when the new
                // card's location is LRIG, so it sits on one card at a time.
                if (card3D.getCardIndex().getLocation() == GameConst.CardLocation.LRIG) {
                    if (card3DTop != null) {
                        card3DTop.getCardIndex().getIndexedInstance().getLimit().removeExternalValue(modExternalValueAssistLimit);
                    }

                    card3D.getCardIndex().getIndexedInstance().getLimit().addExternalValue(modExternalValueAssistLimit);                
                }

                addListeners(card3D);
            } else {
                // A card slid in below the top is only marked as lying under; the top card keeps
                // its listener.
                card3D.getCardIndex().setUnderType(GameConst.CardUnderType.UNDER_GENERIC);
            }
        }
    }
    
    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        // Must run before the super call, while getTopCard(1) still names the card that becomes
        // the new top. That card gets the limit value back but no flag listener.
        if (card3D == getTopCard()) {
            removeListeners(card3D.getCardIndex());
            
            if (card3D.getCardIndex().getLocation() == GameConst.CardLocation.LRIG) {
                card3D.getCardIndex().getIndexedInstance().getLimit().removeExternalValue(modExternalValueAssistLimit);

                Card3D card3DTop = getTopCard(1);

                if (card3DTop != null) {
                    card3DTop.getCardIndex().getIndexedInstance().getLimit().addExternalValue(modExternalValueAssistLimit);
                }
            }         
        }
        
        super.removeCardFromZoneList(card3D);
    }
    
    private void addListeners(Card3D card3D) {
        // The callback goes through FX.run because it changes mesh textures, and it checks both
        // flags on every change.
        handleListenerStateFlags = (oldValue, newValue) -> 
                FX.run(() -> {
                    updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.FROZEN, UtilTextureLayer.TextureType.FROZEN);
                    updateStateFlagTexture(card3D, oldValue, newValue, GameConst.CardStateFlag.IN_DRIVE, UtilTextureLayer.TextureType.DRIVE);
                });
                
        card3D.getCardIndex().getIndexedInstance().getCardStateFlags().addValueListener(handleListenerStateFlags);
        lastListenerOwner = card3D.getCardIndex();
    }
    
    private void removeListeners(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getCardStateFlags().removeValueListener(handleListenerStateFlags);
        lastListenerOwner = null;
    }
    
    /**
     * Rebinds the flag listener: it drops the listener from whichever card held it and attaches a
     * fresh one to the current top card, if there is one.
     */
    public void resetListeners() {
        if (lastListenerOwner != null) {
            removeListeners(lastListenerOwner);
        }
        
        if (getTopCard() != null) {
            addListeners(getTopCard());
        }
    }
        
    private void updateStateFlagTexture(Card3D card3D, int oldValue, int newValue, int flag, UtilTextureLayer.TextureType textureType) {
        // Acts only on a bit that changed: off to on adds the layer, and on to off removes it by
        // alias. Example: old 0 and new FROZEN adds the frozen layer, and equal bits do nothing.
        if ((oldValue & flag) == 0 && (newValue & flag) != 0) {
            card3D.getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(textureType));
        } else if ((oldValue & flag) != 0 && (newValue & flag) == 0) {
            card3D.getCardMeshFace().removeTextureLayer(textureType.alias);
        }        
    }    
    
    @Override
    public final void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        Card3D card3D = getTopCard();
        // Nothing updates, including the base zone, unless Card3D.isFaceUpOnField accepts the top
        // card.
        if (!Card3D.isFaceUpOnField(card3D)) return;
        
        // Only a flipped zone feeds the overlay card preview.
        if (isFlipped()) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
        }
        
        // Runs before the base update; ZoneLRIGAssist overrides it to publish its own image
        // property instead.
        updateLRIGZone(card3D);
        super.updateZone(rearrangeType);
    }
    
    void updateLRIGZone(Card3D card3DTop) {
        // Converts the top card's primary colour value into a JavaFX colour, then flashes the
        // background mesh from its current diffuse colour toward it.
        Color color = CardConst.CardColor.utilCardColorToJavaFXColor(
                card3DTop.getCardIndex().getIndexedInstance().getColor().getPrimaryValue(), 1, 0.5);
                
        if (color != background.getMesh().getMaterial().getDiffuseColor()) {
            AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(background.getMesh(), 
                    background.getMesh().getMaterial().getDiffuseColor(), color, false);
            aniFlash.play();
        }
        
        // Room data is written only in an active game.
        if (Game.getCurrentGame().isActiveGame()) {
            Game.getCurrentGame().getRoom()
                    .getPlayerData(Zone.getZoneOwner(this))
                    .getLRIGCenterImageProperty()
                    .set(card3DTop.getCardIndex().getImageSet());
        }
    }
    
    public FieldZoneSpinner getSpinnerCoins() {
        return spinnerCoins;
    }
    
    public void setNotificationCollaboLivers(FieldZoneNotificationCollaboLiver notificationCollaboLiver) {
        this.notificationCollaboLiver = notificationCollaboLiver;
    }
    
    public FieldZoneNotificationCollaboLiver getNotificationCollaboLiver() {
        return notificationCollaboLiver;
    }
    
    public void setNotificationSubscribers(FieldZoneNotificationSubscribers notificationSubscribers) {
        this.notificationSubscribers = notificationSubscribers;
    }
    
    public FieldZoneNotificationSubscribers getNotificationSubscribers() {
        return notificationSubscribers;
    }
    
    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LRIG;
    }
    
    @Override
    public void dispose() {
        // Undoes what addCardToZoneList attached to the top card, then drops the references to
        // both closures and the listener owner.
        if (getTopCard() != null && getTopCard().getCardIndex().getIndexedInstance() != null) {
            removeListeners(getTopCard().getCardIndex());
            getTopCard().getCardIndex().getIndexedInstance().getLimit().removeExternalValue(modExternalValueAssistLimit);
        }
        
        modExternalValueAssistLimit = null;
        handleListenerStateFlags = null;
        lastListenerOwner = null;
        super.dispose();
    }
    
}
