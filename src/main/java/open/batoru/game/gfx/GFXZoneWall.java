package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

/**
 * Creates a textured wall standing at the edge of a card zone
 */
public class GFXZoneWall extends GFX {
    private final Zone zone;
    private final Image texture;
    private final int[] colorRGB;
    private final int height;
    private Plane plane;

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     */
    public GFXZoneWall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName) {
        this(rolePlayer, location, textureName, null);
    }

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     * @param colorRGB a RGB array for the plane coloring. Can be null
     */
    public GFXZoneWall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, int[] colorRGB) {
        // The default wall height is 250 pixels.
        this(rolePlayer, location, textureName, colorRGB, 250);
    }

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     * @param colorRGB a RGB array for the plane coloring. Can be null
     * @param height a wall height in pixels
     */
    public GFXZoneWall(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, int[] colorRGB, int height) {
        this.zone = FieldData.getZoneByLocation(rolePlayer, location);
        if (zone == null) {
            throw new IllegalArgumentException();
        }
        this.texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/barrier/" + textureName));
        this.colorRGB = colorRGB;
        this.height = height;
    }

    @Override
    protected void onAttached() {
        // The wall is as wide as the zone and height pixels tall.
        plane = new Plane(zone.getWidth(), height, texture);
        if (colorRGB != null) {
            plane.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
        }
        plane.setMouseTransparent(true);
        // A 90 degree turn about X stands the plane upright from the field plane.
        plane.setRotateX(90);
        plane.setTransX(zone.getNode().getTransX());
        // Shifted by half the zone height, so the wall stands on the zone's edge and not across
        // its centre.
        plane.setTransY(zone.getNode().getTransY() - zone.getHeight() * 0.5);
        // Moved by half its height so one edge of the plane rests on the zone's plane. With height
        // 250, the centre is offset 125 pixels on Z.
        plane.setTransZ(zone.getNode().getTransZ() - height * 0.5);
        if (zone.isFlipped()) {
            // Flipped zones get the wall turned around so that it faces the same way relative to
            // its player.
            plane.setRotateZ(180.0);
        }
        // Detach looks up the parent again with isFlipped(), so the zone's flip state must not
        // change while the wall is attached.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zone.isFlipped()).getChildren().add(plane);
    }

    @Override
    protected void onDetached() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zone.isFlipped()).getChildren().remove(plane);
    }
}
