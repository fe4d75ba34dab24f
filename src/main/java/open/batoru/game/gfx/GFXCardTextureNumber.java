package open.batoru.game.gfx;

import javafx.geometry.Insets;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.textures.UtilTexture;

/**
 * Draws a number on a card from per-digit outline textures. It uses one layer for 0–9 and two for
 * larger numbers.
 */
public class GFXCardTextureNumber extends GFX {

    private GFXCardTextureLayer layer1;
    private GFXCardTextureLayer layer2;

    /**
     * Creates simple texture overlay of a number (e.g. level number).
     * @param cardIndex Target card index whose texture layers to modify.
     * @param number Number to be drawn as texture.
     * @param alpha Alpha (opacity) of texture [0..1].
     */
    public GFXCardTextureNumber(CardIndex cardIndex, int number, double alpha) {
        this(cardIndex, number, alpha, null);
    }

    /**
     * Creates simple texture overlay of a number (e.g. level number) with custom color.
     * @param cardIndex Target card index whose texture layers to modify.
     * @param number Number to be drawn as texture.
     * @param alpha Alpha (opacity) of texture [0..1].
     * @param colorRGB Color in RGB (0-255 single byte per channel) array for the number (or null for no change).
     */
    public GFXCardTextureNumber(CardIndex cardIndex, int number, double alpha, int[] colorRGB) {
        // Both layers stay null, so attach and detach do nothing.
        if (number < 0) return; // Disallow textures for negative numbers. (e.g. -ve bp)
        if (number < 10) {
            // Digit.
            var canvas = new GFXTextureCardCanvas("digits/outline/" + number, alpha, 2);
            ImageView imageView = canvas.imageView;

            // On cards that are not the player's own, the digit is turned 180 degrees.
            if (!CardIndex.isOwnCard(cardIndex)) imageView.setRotate(180);
            if (colorRGB != null)
                imageView.setImage(UtilTexture.colorize(imageView.getImage(),
                        Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2])));

            layer1 = new GFXCardTextureLayer(cardIndex, canvas);
        } else {
            // 2-digit.
            String digits = String.valueOf(number);

            // Only the first two characters are used, so 123 is drawn as "12".
            var canvas1 = new GFXTextureCardCanvas("digits/outline/" + digits.charAt(0), alpha, 2);
            ImageView imageView1 = canvas1.imageView;

            var canvas2 = new GFXTextureCardCanvas("digits/outline/" + digits.charAt(1), alpha, 2);
            ImageView imageView2 = canvas2.imageView;

            // The digits sit 110 px either side of centre. On cards that are not the player's own,
            // the margins are swapped and each digit is turned, so the tens digit stays first when
            // the card is seen upside down.
            if (!CardIndex.isOwnCard(cardIndex)) {
                StackPane.setMargin(imageView1, new Insets(0, 0, 0, 110));
                StackPane.setMargin(imageView2, new Insets(0, 0, 0, -110));
                imageView1.setRotate(180);
                imageView2.setRotate(180);
            } else {
                StackPane.setMargin(imageView1, new Insets(0, 0, 0, -110));
                StackPane.setMargin(imageView2, new Insets(0, 0, 0, 110));
            }

            if (colorRGB != null) {
                imageView1.setImage(UtilTexture.colorize(imageView1.getImage(),
                        Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2])));
                imageView2.setImage(UtilTexture.colorize(imageView2.getImage(),
                        Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2])));
            }

            layer1 = new GFXCardTextureLayer(cardIndex, canvas1);
            layer2 = new GFXCardTextureLayer(cardIndex, canvas2);
        }
    }

    @Override
    protected void onAttached() {
        // layer2 is null for single-digit numbers.
        if (layer1 != null) layer1.attach();
        if (layer2 != null) layer2.attach();
    }

    @Override
    protected void onDetached() {
        if (layer1 != null) layer1.detach();
        if (layer2 != null) layer2.detach();
    }

}
