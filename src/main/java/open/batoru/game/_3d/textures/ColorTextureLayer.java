package open.batoru.game._3d.textures;

import javafx.scene.paint.Color;

/**
 * A texture layer that tints the whole mesh with a color (blended into the material's diffuse color).
 */
public class ColorTextureLayer extends TextureLayer<Color>
{
	public ColorTextureLayer(String alias, Color color)
	{
		super(alias, color);
	}
}
