package open.batoru.game._3d.textures;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A texture layer drawing an image over the mesh, either on its diffuse texture or as a self-illumination (glow) map.
 */
public class ImageTextureLayer extends TextureLayer<ImageView>
{
	public enum ImageLayerType
	{
		/** Stacked over the mesh's diffuse texture. */
		DIFFUSE,
		/** Stacked into the self-illumination map, so it is lit regardless of the scene's lights. */
		SELF_ILLUMINATION
	}
	
	private final ImageLayerType imageLayerType;
	
	public ImageTextureLayer(String alias, Image image, ImageLayerType imageLayerType)
	{
		this(alias, new ImageView(image), imageLayerType);
	}
	
	/**
	 * Creates a diffuse layer from a prepared view (its scale, opacity, rotation and margin are kept).
	 */
	public ImageTextureLayer(String alias, ImageView view)
	{
		this(alias, view, ImageLayerType.DIFFUSE);
	}
	
	private ImageTextureLayer(String alias, ImageView view, ImageLayerType imageLayerType)
	{
		super(alias, view);
		this.imageLayerType = imageLayerType;
	}
	
	public ImageLayerType getImageLayerType()
	{
		return imageLayerType;
	}
}
