/*
 * Adds one textured plane, optionally tinted, to a player field's background group, pushed back to
 * z = -2. The plane is placed either at an explicit origin or at the position of a card-location
 * zone. The withCenterOffset flag is only read when the plane is attached, so it must be set
 * before attaching.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

@Deprecated
public class GFXFieldBackground extends GFX
{
    @Override
    protected void onAttached()
    {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
        field.getFieldBackground().getChildren().add(node);

        // Subtracts the field's center offset from the node's current X position. This happens
        // only when the flag is set and the left LRIG assist zone is hidden.
        if(withCenterOffset && !field.getLRIGAssistZoneLeft().getNode().isVisible())
            node.setTransX(node.getTransX() - field.getCenterOffset());
    }

    @Override
    protected void onDetached()
    {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
            .getFieldBackground().getChildren().remove(node);
    }

    private final Game.GamePlayerRole rolePlayer;
    private final Group3D node = new Group3D();
    private boolean withCenterOffset;

    public GFXFieldBackground(Game.GamePlayerRole rolePlayer,
                              String textureName,
                              int width, int height, int originX, int originY)
    {
        // Pure white is used as the default diffuse color, so the texture keeps its own colors.
        this(rolePlayer, textureName, width, height, originX, originY, new int[]{255, 255, 255});
    }

    public GFXFieldBackground(Game.GamePlayerRole rolePlayer,
                              String textureName,
                              int width, int height, int originX, int originY,
                              int[] colorRGB)
    {
        this.rolePlayer = rolePlayer;
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/" + textureName));
        Plane plane = new Plane(width, height, texture);

        // A null array skips the tint. A non-null array must hold at least three 0-255 values.
        if(colorRGB != null)
            plane.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));

        node.getChildren().add(plane);
        node.setTranslateX(originX);
        node.setTranslateY(originY);
        node.setTransZ(-2);
    }

    public GFXFieldBackground withCenterOffset()
    {
        withCenterOffset = true;
        return this;
    }

    /**
     * Sizes the plane from the texture's own pixel dimensions and copies the zone node's position.
     * This constructor applies no tint, and the center offset stays off unless withCenterOffset is
     * called.
     */
    public GFXFieldBackground(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName)
    {
        Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        // Thrown when the role and location have no zone, before any field is assigned.
        if(zone == null)
            throw new IllegalArgumentException();

        this.rolePlayer = rolePlayer;
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/" + textureName));
        Plane plane = new Plane((int)texture.getWidth(), (int)texture.getHeight(), texture);
        node.getChildren().add(plane);
        node.setTranslate(zone.getNode());
        node.setTransZ(-2);
    }
}
