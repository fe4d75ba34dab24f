/*
 * Check zone: an update refreshes the shared card preview with the top card and then runs the
 * zone-updated handlers, but only while that top card is face up on the field.
 */
package open.batoru.game;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public class ZoneCheck extends FieldZone {

    public ZoneCheck(double x, double y) {
        super(x, y, 349, 450, FieldZone.ZoneType.CHECK);
    }

    @Override
    public void updateZone(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType) {
        Card3D card3D = getTopCard();
        // Returning here also skips super.updateZone, so no zone-updated handler runs for this
        // change.
        if (!Card3D.isFaceUpOnField(card3D))
            return;

        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex());
        super.updateZone(rearrangeType);
    }

    @Override
    public GameConst.CardLocation getZoneLocation() {
        return GameConst.CardLocation.CHECK_ZONE;
    }
}
