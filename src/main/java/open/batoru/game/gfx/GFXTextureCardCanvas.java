/*
 * Wraps a texture from "textures/<name>.png" in an ImageView with a uniform scale and opacity.
 */
package open.batoru.game.gfx;

import javafx.scene.image.ImageView;

import open.batoru.ImageCache;

public class GFXTextureCardCanvas
{
    final ImageView imageView;

    public GFXTextureCardCanvas(String textureName, double alpha, double scale)
    {
        imageView = new ImageView(ImageCache.INSTANCE.getImage("textures/" + textureName + ".png"));
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        imageView.setOpacity(alpha);
    }
}
