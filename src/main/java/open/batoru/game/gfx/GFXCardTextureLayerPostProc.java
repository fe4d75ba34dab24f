package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;
import open.batoru.game._3d.textures.UtilTexture;

public class GFXCardTextureLayerPostProc extends GFX {

    private final CardIndex cardIndex;
    private final PostProcessPixelTextureLayer layer;

    /**
     * Creates simple texture overlay from a GFX texture, with pixel post-processing.
     * @param cardIndex Target card index whose texture layers to modify.
     * @param textureName GFX texture name.
     */
    public GFXCardTextureLayerPostProc(CardIndex cardIndex, String textureName) {
        this.cardIndex = cardIndex;
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/card/" + textureName));
        // The overlay is read at the card pixel's own coordinates and loaded once here. Any
        // overlay pixel that is not fully transparent is blended with the card pixel using
        // UtilTexture.combine. Fully transparent ones leave the card pixel unchanged.
        layer = new PostProcessPixelTextureLayer("GFX", (x, y, color) -> {
            Color newColor = texture.getPixelReader().getColor(x, y);
            return newColor.getOpacity() == 0.0 ? color : UtilTexture.combine(newColor, color);
        });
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
