/*
 * Checks, on the JavaFX thread, how a LayeredTexturedMesh built over a plain red card image
 * composes UtilTextureLayer textures. Adding the DISABLED layer greys the card, and removing it by
 * its alias gives back the red pixels. State overlays are looked up and removed by alias, and the
 * TARGET alias also clears a TARGET_OWN layer.
 */
package open.batoru.game._3d.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.game._3d.LayeredTexturedMesh;

/**
 * The layers as a card mesh draws them (snapshots need the FX toolkit).
 */
class TextureLayersTest
{
    /**
     * The toolkit has to be running before images are created or composed, so it starts once
     * before any test.
     */
    @BeforeAll
    static void startToolkit()
    {
        ClientHarness.startToolkit();
    }

    /**
     * Builds a solid image pixel by pixel; the tests use 250 by 349, the size they give a card.
     */
    private static WritableImage filled(int width, int height, Color color)
    {
        final WritableImage image = new WritableImage(width, height);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.getPixelWriter().setColor(x, y, color);
        return image;
    }

    private static Color pixel(Image image, int x, int y)
    {
        return image.getPixelReader().getColor(x, y);
    }

    @Test
    void disabledGreysTheCardUntilRemovedByItsAlias() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final Image card = filled(250, 349, Color.RED);
            final LayeredTexturedMesh mesh = new LayeredTexturedMesh(card);

            mesh.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED));
            // Pixel (100, 100) lies well inside the card, so it shows the composed grey rather
            // than an edge.
            assertEquals(Color.rgb(54, 54, 54), pixel(mesh.getTexture(), 100, 100));

            mesh.removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.alias);
            // With the layer gone the texture is the plain red card again.
            assertEquals(Color.RED, pixel(mesh.getTexture(), 100, 100));
        });
    }

    @Test
    void stateOverlaysAreFoundAndRemovedByTheirAlias() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final LayeredTexturedMesh mesh = new LayeredTexturedMesh(filled(250, 349, Color.RED));
            mesh.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));
            assertTrue(mesh.hasTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias));

            // Ability marks own targets with TARGET_OWN but clears every mark by TARGET's alias
            mesh.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.TARGET_OWN));
            // The layer was added as TARGET_OWN but is removed by TARGET's alias, and the check
            // below shows that no TARGET_OWN layer remains.
            mesh.removeTextureLayer(UtilTextureLayer.TextureType.TARGET.alias);
            assertFalse(mesh.hasTextureLayer(UtilTextureLayer.TextureType.TARGET_OWN.alias));
        });
    }
}
