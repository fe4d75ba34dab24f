/*
 * Lays a cut-out texture plane over a zone, parented to the zone's own node, and shows it only
 * while the zone holds cards. While the plane is attached, each zone update toggles its visibility
 * and moves it to just in front of where the next card would go.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.textures.UtilTexture;

public class GFXZoneCutout extends GFX
{
    @Override
    protected void onAttached()
    {
        zone.getNode().getChildren().add(node);
        // Runs once immediately, so visibility is correct before the zone fires its first update.
        updateNode();

        // Hide the plane whenever no card is present in zone.

        handler = this::updateNode;
        // The method reference is stored in a field because each evaluation of this::updateNode
        // creates a new object. onDetached must pass this same instance to remove the handler.
        zone.setOnZoneUpdated(handler);
    }

    private void updateNode()
    {
        // Applies when the zone's total card count is 0, for example after the last card leaves.
        if(zone.getTotalCards() != 0)
        {
            node.setVisible(true);
            // Offset to place the cutout plane above.
            node.setTransZ(zone.getNextCardOrigin().getZ() - 1);
        }
        else
        {
            node.setVisible(false);
        }
    }

    @Override
    protected void onDetached()
    {
        zone.getNode().getChildren().remove(node);
        zone.removeOnZoneUpdatedHandler(handler);
    }

    private final Zone zone;
    private final Plane node;
    private Runnable handler;

    public GFXZoneCutout(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName)
    {
        Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        if(zone == null)
            throw new IllegalArgumentException();

        this.zone = zone;
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/card/" + textureName));
        node = new Plane((int)texture.getWidth(), (int)texture.getHeight(), UtilTexture.cutout(texture));
        // Lets clicks pass through to the zone and cards underneath.
        node.setMouseTransparent(true);
    }
}
