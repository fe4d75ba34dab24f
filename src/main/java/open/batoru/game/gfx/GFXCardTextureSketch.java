/*
 * Builds a per-pixel post-process layer that turns a card face into a few flat brightness tones at
 * half saturation, then overlays a fixed hatch pattern based on pixel coordinates. Bright pixels
 * are mixed toward grey and dark ones toward the card's primary color. The layer is created once
 * in the constructor, added to the card's 3D mesh face on attach and removed on detach.
 */
package open.batoru.game.gfx;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.game._3d.textures.PostProcessPixelTextureLayer;

/**
 * Renders a card by applying a post-process sketch shader and card color code.
 */
public class GFXCardTextureSketch extends GFX
{
    private final CardIndex cardIndex;
    private final PostProcessPixelTextureLayer layer;

    public GFXCardTextureSketch(CardIndex cardIndex)
    {
        this.cardIndex = cardIndex;
        // Computed once per instance and captured by the shader lambda, so every pixel of this
        // card shares the same tint.
        Color skin = CardConst.CardColor.utilCardColorToJavaFXColor(cardIndex.getCardReference().getColor().getPrimaryValue(), 1.0, 1.0);

        layer = new PostProcessPixelTextureLayer("GFX", (x, y, current) ->
        {
            // Add sketch appearance based on pixels' brightness.

            Color newColor;
            double brightness = current.getBrightness();
            // With three levels, brightness 0.5 gives floor(1.5)/2 = 0.5, and 0.9 gives
            // floor(2.7)/2 = 1.0.
            double stepped = Math.floor(brightness * TONE_LEVELS) / (TONE_LEVELS - 1.0);
            // Needed at full brightness: 1.0 gives floor(3)/2 = 1.5, which is clamped down to 1.
            stepped = Math.clamp(stepped, 0d, 1d);

            newColor = Color.hsb(current.getHue(), Math.clamp(current.getSaturation() * 0.5, 0d, 1d), stepped, current.getOpacity());

            // Add hatch (cross patterns)
            // Hatches are currently static, and are dependent on pixel coordinates.

            boolean hatch1 = brightness > 0.6d && (x % 6 <= 2 || y % 6 <= 2);
            // Covers pixels outside the hatch1 cells. The brightness tests never overlap, so at
            // most one of the two hatches applies to a pixel.
            boolean hatch2 = brightness < 0.2d && (x % 6 > 2 || y % 6 > 2);

            if(hatch1) newColor = newColor.interpolate(Color.GREY, 0.5d);
            else if(hatch2) newColor = newColor.interpolate(skin, 0.5d);

            return newColor;
        });
    }

    /**
     * Static, so it is already initialized when the lambda built in the constructor runs.
     */
    private static final int TONE_LEVELS = 3; // Gradiation levels

    @Override
    protected void onAttached()
    {
        cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(layer);
    }

    @Override
    protected void onDetached()
    {
        cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(layer);
    }
}
