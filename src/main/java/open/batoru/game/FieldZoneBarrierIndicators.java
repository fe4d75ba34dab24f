package open.batoru.game;

import java.util.LinkedHashMap;
import java.util.Map;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.ZoneBarrierIndicator;
import open.batoru.game.gfx.GFXZoneWall;

/**
 * Contains a collection of barrier indicators showing which effects are applied, 
 * including any attached graphical wall effects.
 */
public class FieldZoneBarrierIndicators extends Group3D
{
	/**
	 * The mapping of string aliases to indicator handles. 
	 */
	private final Map<String, ZoneBarrierIndicator> mapIndicators = new LinkedHashMap<>();

	/**
	 * Whether the contained indicators are flipped.
	 * Note that this is taken as a copied value upon creation; it is not updated afterwards.
	 */
	private final boolean isFlipped = Zone.getShouldFlip();
	
	/**
	 * Adds new indicator specified by its alias, color and icon texture. Optional graphical effects can also be added.
	 * <p>
	 * If the indicator represented by the alias already exists, no new indicator or effects get added, but its internal counter gets incremented instead.
	 * This keeps the indicator active until all the effects that depend on it get removed.
	 * 
	 * @param alias the identifier for the indicator to be added
	 * @param colorRGB the array of RGB color to be used by the indicators; rgb values can be in range [0, 255]
	 * @param indicatorTexture the texture to be applied to icon mesh
	 * @param gfxWallTexture the name of the texture to be applied to wall gfx; can be {@code null} for "none"
	 * @param colorizeGFX {@code false} to leave GFX wall colors untouched, {@code true} to apply colors
	 */
	public void addIndicator(String alias, int[] colorRGB, String indicatorTexture, String gfxWallTexture, boolean colorizeGFX)
	{
		// For an alias that already exists, the color, textures and colorize flag passed in are
		// ignored.
		ZoneBarrierIndicator indicator = mapIndicators.get(alias);
		if (indicator == null)
		{
			indicator = new ZoneBarrierIndicator(isFlipped, colorRGB, indicatorTexture);
			// The slot equals the number of indicators before insertion, so the third indicator
			// added gets slot 2.
			indicator.updatePosition(mapIndicators.size());
			if (gfxWallTexture != null)
			{
				// The wall is always placed at the LIFE_CLOTH location of the zone owner. Colors
				// are passed only when colorizeGFX is set.
				GFXZoneWall gfx = new GFXZoneWall(Zone.getZoneOwner(isFlipped), GameConst.CardLocation.LIFE_CLOTH, gfxWallTexture, colorizeGFX ? colorRGB : null);
				indicator.attachGFX(gfx);
			}
			mapIndicators.put(alias, indicator);
			getChildren().add(indicator);
		}
		
		// This also runs for a newly created indicator, so the first add brings its counter to 1.
		indicator.add();
	}
	
	/**
	 * Removes the indicator with specified alias. If there are multiple entries of effects for this indicator,
	 * it simply decrements the counter, and only removes the indicator when the counter reaches {@code 0}.
	 * 
	 * @param alias the alias of the indicator to be removed
	 * @see #addIndicator(String, int[], String, String, boolean)
	 */
	public void removeIndicator(String alias)
	{
		ZoneBarrierIndicator indicator = mapIndicators.get(alias);
		if (indicator != null)
		{
			// The indicator and its wall are removed only when the counter returns to 0.
			if (indicator.remove() == 0)
			{
				indicator.detachGFX();
				getChildren().remove(indicator);
				mapIndicators.remove(alias);
				
				// Recalculate positions of the remaining indicators only when something was actually removed:
				if (!mapIndicators.isEmpty())
				{
					// Slots are repacked in insertion order; removing slot 0 out of three moves
					// the other two to slots 0 and 1.
					int pos = 0;
					for (ZoneBarrierIndicator otherIndicator : mapIndicators.values())
					{
						otherIndicator.updatePosition(pos++);
					}
				}
			}
		}
	}
}
