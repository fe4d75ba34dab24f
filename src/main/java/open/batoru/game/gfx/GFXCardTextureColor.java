package open.batoru.game.gfx;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.ColorTextureLayer;

public class GFXCardTextureColor extends GFX {

    private final CardIndex cardIndex;
    private final ColorTextureLayer layer;

    /**
     * Creates a simple texture layer that paints the card in the specified solid color.
     *
     * @param cardIndex Target card index whose texture layers to modify.
     * @param colorsRGB Array containing R, G, B (0-255 single byte per channel).
     */
    public GFXCardTextureColor(CardIndex cardIndex, int[] colorsRGB) {
        this.cardIndex = cardIndex;
        // Needs at least three entries. Color.rgb throws for values outside 0–255. The same layer
        // instance is added and later removed.
        layer = new ColorTextureLayer("GFX", Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
    }

    @Override
    protected void onAttached() {
        cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(layer);
    }

    @Override
    protected void onDetached() {
        cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(layer);
    }

}
