/*
 * Cuts a shape out of a card's front: wherever the named overlay texture has any opacity, the card
 * pixel becomes almost fully transparent. The layer is built once, and attach and detach add or
 * remove that same instance.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;

public class GFXCardCutout extends GFX {

    private final CardIndex cardIndex;
    private final PostProcessPixelTextureLayer layer;

    public GFXCardCutout(CardIndex cardIndex, String textureName) {
        this.cardIndex = cardIndex;
        Image texture = ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/overlay/card/" + textureName));
        layer = new PostProcessPixelTextureLayer("GFX", (x, y, color) -> {
            Color newColor = texture.getPixelReader().getColor(x, y);
            // A fully transparent overlay pixel keeps the card color unchanged. Any other pixel
            // keeps the card's hue, saturation and brightness with alpha 0.01, so the overlay's
            // visible shape becomes a near-invisible hole.
            return newColor.getOpacity() == 0 ? color :
                    Color.hsb(color.getHue(), color.getSaturation(), color.getBrightness(), 0.01);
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
