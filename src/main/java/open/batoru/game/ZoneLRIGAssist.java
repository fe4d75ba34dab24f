/*
 * Reuses the LRIG stack for one assist slot, left or right according to the constructor's
 * location, with no background or coin spinner. Instead of recolouring a background, it publishes
 * the top card's image set to the matching left or right assist property. It clears that property
 * once the zone empties.
 */
package open.batoru.game;

import javafx.beans.property.StringProperty;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;

public class ZoneLRIGAssist extends ZoneLRIG {
    
    private final GameConst.CardLocation zoneLocation;
    
    public ZoneLRIGAssist(double x, double y, GameConst.CardLocation zoneLocation) {  
        super(x, y, null, null);
        this.zoneLocation = zoneLocation;
    }
    
    @Override
    protected Vector3D getCardOriginOffset(int i) {
        // Every card sits 14 along Y, and each deeper card sits 4 further back in Z.
        return new Vector3D(0, 14, -i * 4);
    }
    
    @Override
    public void removeCardFromZoneList(Card3D card3D) {
        super.removeCardFromZoneList(card3D);

        // Checked after the super call, so the property clears only when the last card has left.
        if (getZoneCardList().isEmpty() && Game.getCurrentGame().isActiveGame()) {
            StringProperty imageProperty;
            
            // Any location other than LRIG_ASSIST_LEFT selects the right property.
            if (zoneLocation == GameConst.CardLocation.LRIG_ASSIST_LEFT) {
                imageProperty = Game.getCurrentGame().getRoom()
                        .getPlayerData(Zone.getZoneOwner(this))
                        .getLRIGAssistLeftImageProperty();
            } else {
                imageProperty = Game.getCurrentGame().getRoom()
                        .getPlayerData(Zone.getZoneOwner(this))
                        .getLRIGAssistRightImageProperty();
            }
            
            imageProperty.set("");
        }
    }    
    
    @Override
    void updateLRIGZone(Card3D card3D) {
        if (Game.getCurrentGame().isActiveGame()) {
            StringProperty imageProperty;
            
            if (zoneLocation == GameConst.CardLocation.LRIG_ASSIST_LEFT) {
                imageProperty = Game.getCurrentGame().getRoom()
                        .getPlayerData(Zone.getZoneOwner(this))
                        .getLRIGAssistLeftImageProperty();
            } else {
                imageProperty = Game.getCurrentGame().getRoom()
                        .getPlayerData(Zone.getZoneOwner(this))
                        .getLRIGAssistRightImageProperty();
            }
            
            imageProperty.set(getTopCard().getCardIndex().getImageSet());
        }        
    }
    
    @Override
    public GameConst.CardLocation getZoneLocation() {
        return zoneLocation;
    }
}
