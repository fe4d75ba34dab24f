/*
 * Lays out a player's key cards in a row along X, in a zone whose node starts hidden, and mirrors
 * them into the owner's room data as one image set per card joined by "~". Adding or removing a
 * card updates the base list first, then rewrites that string, but only in an active game.
 * Rearranging animates only the cards from the last modified index onward, and each of them slides
 * one CARD_OFFSET step.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneKey extends FieldZone {
    
    private static final Vector3D CARD_ROTATION = new Vector3D(0, 0, 90);
    private static final Vector3D CARD_SKEWED_ROTATION = new Vector3D(-2, 0, 90);
    private static final double CARD_OFFSET = 69.8;
    
    public ZoneKey(double x, double y) {
        this(x, y, 349, 250, ZoneType.KEY);
    }

    protected ZoneKey(double x, double y, int width, int height, ZoneType zoneType) {
        super(x, y, width, height, zoneType);
        getNode().setVisible(false);
    }
    
    @Override
    public void addCardToZoneList(Card3D card3D, ZonePosition addPosition) {
        super.addCardToZoneList(card3D, addPosition);
        
        if (Game.getCurrentGame().isActiveGame()) {
            StringProperty imageProperty = Game.getCurrentGame().getRoom()
                    .getPlayerData(Zone.getZoneOwner(this))
                    .getKeysImagesProperty();
            
            // Checked after the super call, so a count of one means this card is alone and the
            // string restarts without a leading separator.
            if (getTotalCards() == 1) {
                imageProperty.set(card3D.getCardIndex().getImageSet());
            } else {
                imageProperty.set(imageProperty.get() + "~" + card3D.getCardIndex().getImageSet());
            }
        }
    }
    
    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        super.removeCardFromZoneList(card3D);
        
        if (Game.getCurrentGame().isActiveGame()) {       
            StringProperty imageProperty = Game.getCurrentGame().getRoom()
                    .getPlayerData(Zone.getZoneOwner(this))
                    .getKeysImagesProperty();
            
            // Example: in "A~B~C", removing A matches the prefix "A~" and leaves "B~C"; removing B
            // has no such prefix, so "~B" is deleted instead, giving "A~C".
            if (getTotalCards() == 0) {
                imageProperty.set("");
            } else {
                String value = imageProperty.get();
                String imageSet = card3D.getCardIndex().getImageSet();
                
                if (value.startsWith(imageSet + "~")) {
                    imageProperty.set(value.substring(imageSet.length() + 1));
                } else {
                    imageProperty.set(value.replace("~" + card3D.getCardIndex().getImageSet(), ""));
                }
            }
        }
    }
    
    @Override
    protected Vector3D getCardOriginOffset(int i) {
        // Slot i sits i * 69.8 along X, so slot 2 is at 139.6. Every slot after the first sits 6
        // back in Z and takes the skewed rotation.
        return new Vector3D(i * CARD_OFFSET, 0, i > 0 ? -6 : 0);
    }
    
    @Override
    protected Vector3D getCardRotation(int i) {
        return i > 0 ? CARD_SKEWED_ROTATION : CARD_ROTATION;
    }        
    
    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        // Nothing moves when no index was recorded (-1), when the zone is empty, or when the
        // change is at the end of the list, where no card follows it.
        if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty() || getLastModifiedIndex() == getTotalCards()) return;
        
        // On add, diff is -69.8, so start - diff * frac shifts each following card +69.8 along X;
        // on removal they shift 69.8 back.
        int offset = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED ? -1 : 1;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        
        for (int i = getLastModifiedIndex(); i < getTotalCards(); i++) {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransX();
            double diff = CARD_OFFSET * offset;
                        
            listData.add(new RearrangeAnimationData(card3D, start, diff));
            
            // A card landing in slot 0 takes slot 0's unskewed rotation and zero depth.
            if (i == 0) {
                card3D.setRotate(CARD_ROTATION);
                card3D.setTransZ(0);
            }
        }
        
        setOnRearrangeAnimationInterpolate((double frac) -> {
            for (RearrangeAnimationData data : listData) {
                data.card3D().setTransX(data.start() - data.diff() * frac);
            }
        });
    }
    
    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.KEY;
    }
    
}
