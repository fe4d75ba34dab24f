package open.batoru.game._3d;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.game.FieldZoneNumbers;
import open.batoru.game.gfx.GFX;

public class ZoneBarrierIndicator extends Plane
{
	private final boolean isFlipped;
	
	private int count;
	private final FieldZoneNumbers numbers;
	private GFX gfx;

	public ZoneBarrierIndicator(boolean isFlipped, int[] colorRGB, String indicatorTexture)
	{
		super(100, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("zones/barrier/" + indicatorTexture)));
		
		if(colorRGB != null)
		{
			// colorRGB needs at least three entries, each from 0 to 255. Without it, the material
			// keeps its default white.
			getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
		}
		
		numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.GRADIENT);
		// The number takes the material's diffuse color, so it matches the tint, or white when no
		// color was given.
		numbers.setColor(getMaterial().getDiffuseColor());
		getChildren().add(numbers);
		
		numbers.setScale(0.6d);
		numbers.setTransZ(-2);
		
		this.isFlipped = isFlipped;
		
		if(isFlipped)
		{
			setRotateX(90);
			setRotateZ(180);
		}
		
		//	The barrier indicators are there for display purposes only,
		//	therefore, they should not intercept or consume any mouse events:
		setMouseTransparent(true);
	}
	
	public void attachGFX(GFX gfx)
	{
		if(gfx != null)
		{
			// A null gfx is ignored and any previously attached gfx is kept.
			this.gfx = gfx;
			gfx.attach();
		}
	}
	
	public void detachGFX()
	{
		if(gfx != null)
		{
			gfx.detach();
		}
	}
	
	/**
	 * Update position of the indicator in the Barrier Zone.
	 * 
	 * @param id ID of this indicator in the zone, positions being spaced 110 apart.
	 */
	public void updatePosition(int id)
	{
		if(isFlipped)
		{
			// Flipped indicators are laid out two per column. For example, id 0 goes to x 10 / z
			// 0, id 1 to x 10 / z -110, id 2 to x 120 / z 0, and id 3 to x 120 / z -110.
			setTransZ((id % 2) * -110);
			setTransX((id / 2) * 110 + 10);
		}
		else
		{
			// Unflipped indicators form one row along X. For example, id 3 goes to x 330.
			setTransX(id * 110);
		}
	}
	
	public int add()
	{
		numbers.setValue(++count);
		return count;
	}
	
	public int remove()
	{
		// The count has no lower bound and can drop below zero.
		numbers.setValue(--count);
		return count;
	}
	
	public int get()
	{
		return count;
	}
}
