package open.batoru.game._3d;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;

public class ZoneUnderTypeIndicator extends Plane
{
	private GameConst.CardUnderType underType;
	private int count;
	
	/**
	 * Indicator element on each subfield that counts the number of a different special card types under the zone.
	 */
	public ZoneUnderTypeIndicator(GameConst.CardUnderType underType)
	{
		// The overlay texture path is built from the under type's textureName.
		this(
			ImageCache.INSTANCE.getImage("textures/zones/overlay/" + underType.textureName + ".png"),
			underType.color
		);
		
		// Only this constructor sets underType. The (Image, Color) constructor leaves it null.
		this.underType = underType;
	}
	
	public ZoneUnderTypeIndicator(Image texture, Color color)
	{
		super(349, 450, texture);
		
		// With a null color, the material keeps its default white.
		if(color != null)
		{
			getMaterial().setDiffuseColor(color);
		}
		
		//	The zone under type indicators are there for display purposes only,
		//	therefore, they should not intercept or consume any mouse events:
		setMouseTransparent(true);
	}
	
	public int add()
	{
		return ++count;
	}
	
	public int remove()
	{
		// The count has no lower bound, and unlike the barrier indicator nothing is displayed for
		// it.
		return --count;
	}
	
	public GameConst.CardUnderType getUnderType()
	{
		return underType;
	}
	
	public int getCount()
	{
		return count;
	}
}
