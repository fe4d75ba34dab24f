/*
 * Checks UtilTexture.colorize and cutout on single-row images whose pixels are given one by one.
 */
package open.batoru.game._3d.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class UtilTextureTest
{
    /**
     * The image width is the number of colors given and its height is 1, so pixel x is the color
     * at index x.
     */
    private static WritableImage image(Color... pixels)
    {
        final WritableImage image = new WritableImage(pixels.length, 1);
        for (int x = 0; x < pixels.length; x++)
            image.getPixelWriter().setColor(x, 0, pixels[x]);
        return image;
    }

    private static Color pixel(Image image, int x)
    {
        return image.getPixelReader().getColor(x, 0);
    }

    @Test
    void colorizeTintsWhiteToTheColorAndKeepsBlackAndTransparency()
    {
        // Three input pixels: white, black, and white at half opacity.
        final Image tinted = UtilTexture.colorize(image(Color.WHITE, Color.BLACK, Color.gray(1, 0.5)), Color.RED);

        assertEquals(Color.RED, pixel(tinted, 0));
        assertEquals(Color.BLACK, pixel(tinted, 1));
        // The half-opaque white is tinted red (red 1, green 0) and keeps opacity 0.5; the 0.01
        // tolerance allows for 8-bit channel rounding.
        assertEquals(1, pixel(tinted, 2).getRed(), 0.01);
        assertEquals(0, pixel(tinted, 2).getGreen());
        assertEquals(0.5, pixel(tinted, 2).getOpacity(), 0.01);
    }

    @Test
    void cutoutMakesEachPixelOpaqueOrTransparent()
    {
        // Red at opacity 0.6 and at 0.4: the first becomes fully opaque red and the second fully
        // transparent.
        final Image cut = UtilTexture.cutout(image(Color.color(1, 0, 0, 0.6), Color.color(1, 0, 0, 0.4)));

        assertEquals(Color.RED, pixel(cut, 0));
        assertEquals(0, pixel(cut, 1).getOpacity());
    }
}
