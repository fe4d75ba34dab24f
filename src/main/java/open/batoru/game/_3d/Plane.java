package open.batoru.game._3d;

import javafx.scene.image.Image;

public class Plane extends TexturedMesh
{
	/**
	 * Texture coordinates of the four corners ({@code x0 y0, x1 y1, x2 y2, x3 y3}).
	 */
	public enum TextureTrimMode
	{
		NONE(      new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f}),
		/**
		 * UPPER_EDGE starts the image at v = 0.1, cutting its top tenth. LOWER_EDGE ends at v =
		 * 0.9, and FRAME trims a tenth from every side.
		 */
		UPPER_EDGE(new float[] {0f, 0.1f, 1f, 0.1f, 0f, 1f, 1f, 1f}),
		LOWER_EDGE(new float[] {0f, 0f, 1f, 0f, 0f, 0.9f, 1f, 0.9f}),
		FRAME(     new float[] {0.1f, 0.1f, 0.9f, 0.1f, 0.1f, 0.9f, 0.9f, 0.9f}),
		;
		
		private final float[] values;
		
		private TextureTrimMode(float[] values)
		{
			this.values = values;
		}
	}
	
	public Plane(int size, Image texture)
	{
		this(size, size, texture);
	}
	
	public Plane(int width, int height, Image texture)
	{
		this(width, height, texture, TextureTrimMode.NONE);
	}
	
	public Plane(int width, int height, Image texture, TextureTrimMode textureTrimMode)
	{
		super(texture);
		//	Sets position of mesh points:
		getMesh().getPoints().addAll
		(
			-width * 0.5f, -height * 0.5f, 0f,	//	Top Left     (0)
			width * 0.5f, -height * 0.5f, 0f,	//	Top Right    (1)
			-width * 0.5f,  height * 0.5f, 0f,	//	Bottom Left  (2)
			width * 0.5f,  height * 0.5f, 0f	//	Bottom Right (3)
		);
		
		// Texture coordinates follow the point order, so each face uses the same index for a point
		// and its texture coordinate.
		getMesh().getTexCoords().addAll(textureTrimMode.values);
		
		//	Two triangles, each given as point/texture-coordinate index pairs:
		getMesh().getFaces().addAll
		(
			0, 0,	2, 2,	1, 1,
			3, 3,	1, 1,	2, 2
		);
	}
}
