/*
 * Places one square textured plane, optionally tinted, at a zone's position, two units deeper than
 * the zone node. The plane goes into the owning player's field on attach and is removed on detach.
 * All the shorter constructors route to the six-argument one.
 */
package open.batoru.game.gfx;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

public class GFXZoneBackground extends GFX
{
    @Override
    protected void onAttached()
    {
        // Inserted at the front of the field's children list, ahead of every existing child.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getChildren().addFirst(node);
    }

    @Override
    protected void onDetached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getChildren().remove(node);
    }

    private final Game.GamePlayerRole rolePlayer;
    private final Group3D node = new Group3D(); // A single plane.

    public GFXZoneBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double scale)
    {
        // Passes a null color, so the plane is left untinted.
        this(rolePlayer, location, textureName, scale, null);
    }

    public GFXZoneBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double scale, int[] colorsRGB)
    {
        this(rolePlayer, location, textureName, scale, scale, colorsRGB);
    }

    /**
     * Default overload, other overloads are merely convenience ctors.
     */
    public GFXZoneBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double scaleX, double scaleY, int[] colorsRGB)
    {
        Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        if(zone == null)
            throw new IllegalArgumentException();

        this.rolePlayer = rolePlayer;

        // The plane is based on the zone's longer side. A 100x140 zone with scaleX 1.2 and scaleY
        // 1.0 gives 168x140, with fractions truncated by the int cast.
        int dimension = Math.max(zone.getWidth(), zone.getHeight());
        Plane plane = new Plane((int) (dimension * scaleX), (int) (dimension * scaleY),
                ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/" + textureName)));

        if(colorsRGB != null)
            plane.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));

        node.getChildren().add(plane);
        node.setTranslate(zone.getNode());
        // Depth is taken relative to the zone node, not set to an absolute value.
        node.setTransZ(zone.getNode().getTransZ() + 2);
    }
}
