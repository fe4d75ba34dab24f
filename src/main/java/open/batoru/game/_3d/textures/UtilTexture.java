package open.batoru.game._3d.textures;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Pixel operations on images used to build textures. Each returns a new image and leaves its arguments unchanged.
 */
public final class UtilTexture
{
	/**
	 * Turns an image grey, keeping each pixel's luminance and opacity.
	 */
	public static Image grayscale(Image image)
	{
		return PostProcessPixelTextureLayer.apply(image, (x, y, color) -> color.grayscale());
	}
	
	/**
	 * Tints an image by multiplying each pixel with a color: white becomes the color, black stays black,
	 * and the opacity is multiplied by the color's opacity.
	 */
	public static Image colorize(Image image, Color color)
	{
		return PostProcessPixelTextureLayer.apply(image, (x, y, pixel) -> Color.color(
			pixel.getRed() * color.getRed(),
			pixel.getGreen() * color.getGreen(),
			pixel.getBlue() * color.getBlue(),
			pixel.getOpacity() * color.getOpacity()
		));
	}
	
	/**
	 * Makes each pixel either fully opaque or fully transparent (at half opacity and above it is kept, colors unchanged),
	 * so that a 3D plane shows the image's shape with sharp edges.
	 */
	public static Image cutout(Image image)
	{
		return PostProcessPixelTextureLayer.apply(image, (x, y, color) ->
			color.getOpacity() >= 0.5d ? Color.color(color.getRed(), color.getGreen(), color.getBlue()) : Color.TRANSPARENT);
	}
	
	/**
	 * Lays one image over another. Both cover the same area: the result has the bottom image's size,
	 * and the top image is stretched to it.
	 * 
	 * @param top the image laid over
	 * @param bottom the image beneath
	 * @return the composed image
	 */
	public static WritableImage combine(Image top, Image bottom)
	{
		final int width = (int)bottom.getWidth();
		final int height = (int)bottom.getHeight();
		final int topWidth = (int)top.getWidth();
		final int topHeight = (int)top.getHeight();
		final PixelReader readerTop = top.getPixelReader();
		
		return PostProcessPixelTextureLayer.apply(bottom, (x, y, color) ->
			combine(readerTop.getColor(x * topWidth / width, y * topHeight / height), color));
	}
	
	/**
	 * Lays one color over another ("source over" alpha compositing).
	 * 
	 * @param top the color laid over
	 * @param bottom the color beneath
	 * @return the visible color
	 */
	public static Color combine(Color top, Color bottom)
	{
		final double opacityTop = top.getOpacity();
		final double opacityBottom = bottom.getOpacity() * (1d - opacityTop);
		final double opacity = opacityTop + opacityBottom;
		
		if(opacity == 0d)
			return Color.TRANSPARENT;
		
		return Color.color(
			Math.min(1d, (top.getRed() * opacityTop + bottom.getRed() * opacityBottom) / opacity),
			Math.min(1d, (top.getGreen() * opacityTop + bottom.getGreen() * opacityBottom) / opacity),
			Math.min(1d, (top.getBlue() * opacityTop + bottom.getBlue() * opacityBottom) / opacity),
			Math.min(1d, opacity)
		);
	}
	
	// Prevent instantiation
	private UtilTexture() {}
}
