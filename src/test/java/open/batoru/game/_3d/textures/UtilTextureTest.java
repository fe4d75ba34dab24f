package open.batoru.game._3d.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class UtilTextureTest
{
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
        final Image tinted = UtilTexture.colorize(image(Color.WHITE, Color.BLACK, Color.gray(1, 0.5)), Color.RED);

        assertEquals(Color.RED, pixel(tinted, 0));
        assertEquals(Color.BLACK, pixel(tinted, 1));
        assertEquals(1, pixel(tinted, 2).getRed(), 0.01);
        assertEquals(0, pixel(tinted, 2).getGreen());
        assertEquals(0.5, pixel(tinted, 2).getOpacity(), 0.01);
    }

    @Test
    void grayscaleKeepsLuminanceAndOpacity()
    {
        final Image grey = UtilTexture.grayscale(image(Color.RED, Color.color(0, 0, 1, 0)));

        // 0.21 red + 0.71 green + 0.07 blue, stored in 8 bits
        assertEquals(Color.rgb(54, 54, 54), pixel(grey, 0));
        assertEquals(0, pixel(grey, 1).getOpacity());
    }

    @Test
    void combineLaysTheTopOverTheBottom()
    {
        // opaque top hides, transparent top shows the bottom, half-transparent mixes
        assertEquals(Color.BLUE, UtilTexture.combine(Color.BLUE, Color.RED));
        assertEquals(Color.RED, UtilTexture.combine(Color.TRANSPARENT, Color.RED));
        assertEquals(Color.color(0.5, 0, 0.5), UtilTexture.combine(Color.color(0, 0, 1, 0.5), Color.RED));
        assertEquals(Color.TRANSPARENT, UtilTexture.combine(Color.TRANSPARENT, Color.TRANSPARENT));

        // the top image is stretched over the bottom one: its 2 pixels cover 2 each
        final WritableImage combined = UtilTexture.combine(image(Color.BLUE, Color.TRANSPARENT), image(Color.RED, Color.RED, Color.RED, Color.RED));
        assertEquals(4, (int) combined.getWidth());
        assertEquals(Color.BLUE, pixel(combined, 1));
        assertEquals(Color.RED, pixel(combined, 2));
    }

    @Test
    void cutoutMakesEachPixelOpaqueOrTransparent()
    {
        final Image cut = UtilTexture.cutout(image(Color.color(1, 0, 0, 0.6), Color.color(1, 0, 0, 0.4)));

        assertEquals(Color.RED, pixel(cut, 0));
        assertEquals(0, pixel(cut, 1).getOpacity());
    }
}
