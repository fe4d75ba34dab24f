package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.ZoneUnderTypeIndicator;

/**
 * Attaching {@link ZoneUnderTypeIndicator} to the zone
 */
public class GFXZoneUnderIndicator extends GFX {
    private final FieldStackZone zone;
    private final Image texture;
    private final double offsetZ;
    private final int[] colorRGB;
    private ZoneUnderTypeIndicator indicator;

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     */
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName) {
        this(rolePlayer, location, textureName, 0, null);
    }

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     * @param offsetZ an amount of pixels to offset on the Z axis
     */
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double offsetZ) {
        this(rolePlayer, location, textureName, offsetZ, null);
    }

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param textureName a texture name
     * @param offsetZ an amount of pixels to offset on the Z axis
     * @param colorRGB a RGB array for the plane coloring. Can be null
     */
    public GFXZoneUnderIndicator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location, String textureName, double offsetZ, int[] colorRGB) {
        final Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        // Only a FieldStackZone has the under-cards indicator container. Any other zone type, or
        // no zone, throws.
        if (zone instanceof FieldStackZone fieldStackZone) {
            this.zone = fieldStackZone;
        } else {
            throw new IllegalArgumentException();
        }
        // The texture is loaded once, from the zones/overlay folder. A new indicator node is built
        // on every attach.
        this.texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/" + textureName));
        this.offsetZ = offsetZ;
        this.colorRGB = colorRGB;
    }

    @Override
    protected void onAttached() {
        // A null colorRGB passes a null colour to the indicator. Otherwise the array needs at
        // least three entries.
        indicator = new ZoneUnderTypeIndicator(texture, (colorRGB == null ? null : Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2])));
        indicator.setTransZ(offsetZ);
        zone.getZoneUnderCardsIndicators().getChildren().add(indicator);
    }

    @Override
    protected void onDetached() {
        // The field keeps the removed node until the next attach replaces it.
        zone.getZoneUnderCardsIndicators().getChildren().remove(indicator);
    }
}
