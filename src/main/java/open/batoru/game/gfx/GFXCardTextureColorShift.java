/*
 * Moves every pixel of the card's front halfway toward a target hue, keeping its saturation,
 * brightness and opacity, through a post-process layer added on attach and removed on detach.
 */
package open.batoru.game.gfx;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;

/**
 * An effect that shifts the card texture toward the specified hue.
 */
public class GFXCardTextureColorShift extends GFX {

    private final CardIndex cardIndex;
    private final PostProcessPixelTextureLayer layer;

    public GFXCardTextureColorShift(CardIndex cardIndex, int hue) {
        this.cardIndex = cardIndex;
        layer = new PostProcessPixelTextureLayer("GFX", (x, y, color) -> {
            double h = color.getHue();
            // delta is the signed shortest distance around the hue wheel, from -180 to 180.
            // Example: target 240 and pixel 200 give delta 40 and new hue 220; target 10 and pixel
            // 350 give delta 20 and new hue 0, wrapping through 360.
            double delta = ((hue - h + 540) % 360) - 180;
            double newHue = (h + (delta * 0.5) + 360) % 360;
            return Color.hsb(newHue, color.getSaturation(), color.getBrightness(), color.getOpacity());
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
