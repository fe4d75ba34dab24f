package open.batoru.game._3d.textures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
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
    @BeforeAll
    static void startToolkit()
    {
        ClientHarness.startToolkit();
    }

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
    void compositeStacksItsLayersInOrderOverTheCard() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final LayeredTexturedMesh mesh = new LayeredTexturedMesh(filled(250, 349, Color.LIME));
            final CompositeTextureLayer composite = new CompositeTextureLayer("composite");
            composite.addLayer(new ImageTextureLayer("red", filled(20, 20, Color.RED), ImageTextureLayer.ImageLayerType.DIFFUSE));
            composite.addLayer(new ImageTextureLayer("blue", filled(10, 10, Color.BLUE), ImageTextureLayer.ImageLayerType.DIFFUSE));

            mesh.addTextureLayer(composite);

            // both centred: the later blue square lies on the red one, the card shows around them
            assertEquals(Color.BLUE, pixel(mesh.getTexture(), 125, 174));
            assertEquals(Color.RED, pixel(mesh.getTexture(), 118, 174));
            assertEquals(Color.LIME, pixel(mesh.getTexture(), 5, 5));
        });
    }

    @Test
    void disabledGreysTheCardUntilRemovedByItsAlias() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final Image card = filled(250, 349, Color.RED);
            final LayeredTexturedMesh mesh = new LayeredTexturedMesh(card);

            mesh.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED));
            assertEquals(Color.rgb(54, 54, 54), pixel(mesh.getTexture(), 100, 100));

            mesh.removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.alias);
            assertEquals(Color.RED, pixel(mesh.getTexture(), 100, 100));
        });
    }

    @Test
    void stateOverlaysAreNewLayersFoundByTheirAlias() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final LayeredTexturedMesh mesh = new LayeredTexturedMesh(filled(250, 349, Color.RED));
            final TextureLayer<?> selected = UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED);
            assertNotSame(selected, UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SELECTED));

            mesh.addTextureLayer(selected);
            assertTrue(mesh.hasTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias));

            // Ability marks own targets with TARGET_OWN but clears every mark by TARGET's alias
            mesh.addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.TARGET_OWN));
            mesh.removeTextureLayer(UtilTextureLayer.TextureType.TARGET.alias);
            assertFalse(mesh.hasTextureLayer(UtilTextureLayer.TextureType.TARGET_OWN.alias));
        });
    }
}
