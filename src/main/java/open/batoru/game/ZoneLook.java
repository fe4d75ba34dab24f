/*
 * Shows looked-at cards like a reveal zone, with its node tilted 30 degrees about X and a
 * randomized private card resolver.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Vector3D;

public class ZoneLook extends ZoneReveal {
    
    /**
     * Per instance, so raising X to 90 for a flipped zone changes only this zone; every card in it
     * shares the vector.
     */
    private final Vector3D CARD_ROTATION = new Vector3D(30, 0, 0);
    
    public ZoneLook(double x, double y, double offset) {
        super(x, y, offset);
        getNode().setRotateX(30);
                
        if (isFlipped()) {
            CARD_ROTATION.setX(90);
        }
        
        setPrivateCardResolver(new RandomizedPrivateCardResolver());
    }
    
    @Override
    protected Vector3D getCardRotation(int i) {
        return CARD_ROTATION;
    }
    
    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.LOOKED;
    }
}
