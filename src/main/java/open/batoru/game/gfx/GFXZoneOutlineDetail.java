package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

public class GFXZoneOutlineDetail extends GFX
{
    @Override
    protected void onAttached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getChildren().addLast(node);
    }

    @Override
    protected void onDetached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getChildren().remove(node);
    }

    public enum BorderPosition
    {
        TOP,
        RIGHT,
        LEFT,
        BOTTOM
    }

    public enum BorderType
    {
        INNER, // Within the zone rectangle
        OUTER // Outside of the zone rectangle
    }

    private final Game.GamePlayerRole rolePlayer;
    private final Group3D node = new Group3D(); // Group handler of a set of decorator-planes positioned at specified `borderPositions`.
    private final Image texture; // Shared by all planes in the composite

    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName)
    {
        this(rolePlayer, location, textureName, BorderType.OUTER);
    }

    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, BorderType borderType)
    {
        // By default all four borders get one plane each, at group depth 0.
        this(rolePlayer, location, textureName, 0, borderType, BorderPosition.TOP, BorderPosition.RIGHT, BorderPosition.LEFT, BorderPosition.BOTTOM);
    }

    public GFXZoneOutlineDetail(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, int offsetZ, BorderType borderType, BorderPosition... borderPositions)
    {
        Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        if(zone == null)
            throw new IllegalArgumentException();

        this.rolePlayer = rolePlayer;
        texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/outline/" + textureName));

        // Each listed position adds its own plane. Repeats add more planes on that border, and an
        // empty list leaves the group empty.
        for(var pos : borderPositions)
            node.getChildren().add(createDetail(zone, pos, borderType));

        // Applied to the whole group, on top of each plane's zone-relative depth.
        node.setTransZ(offsetZ);
    }

    /**
     * @param borderType - Whether the decoration should be within the zone-plane or outside it.
     *                   When INNER, the decorator is placed within the zone.
     *                   When OUTER, the decorator is placed outside the zone.
     * @return A newly created decorator-plane belonging to a particular zone.
     */
    private Plane createDetail(Zone zone, BorderPosition pos, BorderType borderType)
    {
        Plane plane = new Plane((int)texture.getWidth(), (int)texture.getHeight(), texture);

        // Basic: Direction the plane's front to the given border.
        // Advanced: Depending on the rotation angle of the given border, generate a random within the range of that border's x/y positions.

        double paddingWidth, paddingHeight;

        // OUTER pushes the plane half a texture beyond the edge, and INNER pulls it half a texture
        // inside. For example, a 40-wide texture gives ±20.
        if(borderType == BorderType.OUTER)
        {
            paddingWidth = texture.getWidth() / 2;
            paddingHeight = texture.getHeight() / 2;
        }
        else
        {
            paddingWidth = -texture.getWidth() / 2;
            paddingHeight = -texture.getHeight() / 2;
        }

        switch (pos)
        {
        case TOP -> // No rotation required for the outer border
        {
            // The range keeps the plane half a texture width from each end of the border. For
            // example, zone width 200 and texture width 40 give -80..80.
            plane.setTransX(zone.getNode().getTransX() + (UtilRandom.get(-zone.getWidth() * 0.5 + (texture.getWidth() / 2), (zone.getWidth() * 0.5 - (texture.getWidth() / 2)))));
            plane.setTransY(zone.getNode().getTransY() - (zone.getHeight() * 0.5) - paddingWidth);

            if(borderType == BorderType.INNER)
                plane.setRotateZ(180);
        }
        case RIGHT ->
        {
            plane.setTransX(zone.getNode().getTransX() + (zone.getWidth() * 0.5) + paddingHeight);
            // Texture width bounds the range here because the plane is rotated, so its width runs
            // along the vertical border.
            plane.setTransY(zone.getNode().getTransY() + (UtilRandom.get(-zone.getHeight() * 0.5 + (texture.getWidth() / 2), (zone.getHeight() * 0.5 - (texture.getWidth() / 2)))));
            // These rotations turn the plane's front toward the border, opposite for INNER and
            // OUTER.
            plane.setRotateZ((borderType == BorderType.OUTER) ? 90 : 270);
        }
        case LEFT ->
        {
            plane.setTransX(zone.getNode().getTransX() - (zone.getWidth() * 0.5) - paddingHeight);
            // Subtracting from a symmetric range yields the same spread as adding.
            plane.setTransY(zone.getNode().getTransY() - (UtilRandom.get(-zone.getHeight() * 0.5 + (texture.getWidth() / 2), (zone.getHeight() * 0.5 - (texture.getWidth() / 2)))));
            plane.setRotateZ((borderType == BorderType.OUTER) ? 270 : 90);
        }
        case BOTTOM ->
        {
            // Subtracting from a symmetric range yields the same spread as adding.
            plane.setTransX(zone.getNode().getTransX() - (UtilRandom.get(-zone.getWidth() * 0.5 + (texture.getWidth() / 2), (zone.getWidth() * 0.5 - (texture.getWidth() / 2)))));
            plane.setTransY(zone.getNode().getTransY() + (zone.getHeight() * 0.5) + paddingWidth);

            if(borderType == BorderType.OUTER)
                plane.setRotateZ(180);
        }
        }

        // One unit deeper than the zone node, independent of the group's offsetZ.
        plane.setTransZ(zone.getNode().getTransZ() + 1);
        // Each plane gets its own random tint, so planes in one composite differ in color.
        plane.getMaterial().setDiffuseColor(Color.rgb(UtilRandom.get_z(256), UtilRandom.get_z(256), UtilRandom.get_z(256)));

        // Mouse-transparent so decorations do not block clicks on the zone.
        plane.setMouseTransparent(true);

        return plane;
    }
}
