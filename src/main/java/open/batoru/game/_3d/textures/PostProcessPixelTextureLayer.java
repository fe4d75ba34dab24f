package open.batoru.game._3d.textures;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * A texture layer that changes the mesh's diffuse texture pixel by pixel.
 */
public class PostProcessPixelTextureLayer extends TextureLayer<PostProcessPixelTextureLayer.PostProcessPixelHandler>
{
	/**
	 * Computes the new color of one pixel.
	 */
	@FunctionalInterface
	public interface PostProcessPixelHandler
	{
		/**
		 * @param x the pixel's column
		 * @param y the pixel's row
		 * @param color the pixel's current color
		 * @return the pixel's new color
		 */
		Color process(int x, int y, Color color);
	}
	
	public PostProcessPixelTextureLayer(String alias, PostProcessPixelHandler handler)
	{
		super(alias, handler);
	}
	
	/**
	 * Applies a handler to every pixel of an image.
	 * 
	 * @param source the image to process; it is not changed
	 * @param handler the per-pixel handler
	 * @return a new image of the same size holding the handler's result for each pixel
	 */
	public static WritableImage apply(Image source, PostProcessPixelHandler handler)
	{
		final int width = (int)source.getWidth();
		final int height = (int)source.getHeight();
		final WritableImage result = new WritableImage(width, height);
		final PixelReader reader = source.getPixelReader();
		final PixelWriter writer = result.getPixelWriter();
		
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				writer.setColor(x, y, handler.process(x, y, reader.getColor(x, y)));
		
		return result;
	}
}
