/*
 * Loads and caches the images the client draws. A shared instance keeps general textures and icons
 * in an unbounded concurrent map and card faces in an access-ordered map capped at 800 entries.
 * Static helpers build paths relative to the images folder for getImage. Card faces are resolved
 * from an image-set string, redirected for double-faced or duplicate sets, and replaced by a card
 * back when loading fails; otherwise they may pass through a mask step that lightens a watermark
 * band before being cached.
 */
package open.batoru;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.FieldZone;
import open.batoru.game.FieldZoneNumbers;
import open.batoru.parsers.RestrictedCardsParser;

public class ImageCache
{
	public static final ImageCache INSTANCE = new ImageCache();
	
	/**
	 * Read from the classpath rather than the images folder; getImage falls back to it for any
	 * file that fails to load.
	 */
	public static final Image TEXTURE_ERROR = new Image(ImageCache.class.getResource("/images/_error.png").toExternalForm());
	public static final Image THROBBER = new Image(ImageCache.class.getResource("/images/throbber.png").toExternalForm());
	public static final Image BACK_MAIN = new Image("file:images/BACK_MAIN.jpg");
	public static final Image BACK_LRIG = new Image("file:images/BACK_LRIG.jpg");
	public static final Image BACK_KEY = new Image("file:images/BACK_KEY.jpg");
	
	/**
	 * Masks match a 250 by 349 card; each non-transparent mask pixel supplies the per-channel
	 * divisor used in getSuppressedWatermarkCardImage.
	 */
	private static final Image MASK_SAMPLE = new Image("file:images/masks/SAMPLE.png");
	private static final Image MASK_SAMPLE_ROTATED = new Image("file:images/masks/SAMPLE_ROTATED.png");
	
	private static final int CACHE_SIZE = 800;
	
	/**
	 * The third constructor argument enables access order, so get and put move an entry to the
	 * end, and removeEldestEntry drops the least recently used entry once a put brings the size to
	 * 801.
	 */
	@SuppressWarnings("serial")
	private final Map<String, Image> cardImageCache = new LinkedHashMap<String, Image>(CACHE_SIZE, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, Image> eldest)
		{
			return size() > CACHE_SIZE;
		}
	};
	
	/**
	 * Failed paths are stored too, as TEXTURE_ERROR, so a missing file is tried only once per run.
	 */
	private final Map<String, Image> cache = new ConcurrentHashMap<>();
	
	public Image getImage(final String path)
	{
		return cache.computeIfAbsent(path, (k) -> {
			Image image = new Image("file:images/" + path);
			
			if(!image.isError())
				return image;
			
			return TEXTURE_ERROR;
		});
	}
	
	public Image getImageIcon(final String iconName)
	{
		return getImage("icons/" + iconName + ".png");
	}
	
	public static String getColorTexturePath(final CardConst.CardColor color)
	{
		return "textures/colors/" + color.name().toLowerCase() + ".png";
	}
	
	public static String getZoneTexturePath(final FieldZone.ZoneType zoneType)
	{
		return "textures/zones/zone_" + zoneType.name().toLowerCase() + ".png";
	}
	
	public static String getBorderIconTexturePath(final TargetFilter.TargetHint targetHint)
	{
		return "textures/border/" + targetHint.icon + ".png";
	}
	
	public static String getDigitsTexturePath(final int digit)
	{
		return getDigitsTexturePath(digit, FieldZoneNumbers.NumberTexture.GRADIENT);
	}
	
	public static String getDigitsTexturePath(final int digit, final FieldZoneNumbers.NumberTexture numberTexture)
	{
		// Integer.MAX_VALUE marks infinity: digit 3 with GRADIENT gives
		// textures/digits/gradient/3.png, while MAX_VALUE gives
		// textures/digits/gradient/infinity.png.
		return "textures/digits/" + numberTexture.name().toLowerCase() + "/" + (digit != Integer.MAX_VALUE ? digit : "infinity") + ".png";
	}
	
	public static String getGFXTexturePath(final String texture)
	{
		return "textures/gfx/" + texture + ".png";
	}
	
	public static String getColorIconPath(final CardConst.CardColor color)
	{
		// Returns a name without folder prefix or extension, for getImageIcon to complete.
		return "colors/" + color.name().toLowerCase();
	}
	
	public static String getPlayFormatIconPath(final CardConst.PlayFormat playFormat)
	{
		return getPlayFormatIconPath(playFormat, true);
	}
	
	public static String getPlayFormatIconPath(final CardConst.PlayFormat playFormat, final boolean isSmall)
	{
		return "formats/" + playFormat.shortLabel + (isSmall ? "_small" : "");
	}
	
	public static String getRestrictIconPath(final RestrictedCardsParser.RestrictType restrictType)
	{
		return "restrict/" + restrictType.name().toLowerCase();
	}
	
	public Image getCardImage(String imageSet)
	{
		if(imageSet == null || imageSet.isEmpty())
			return BACK_MAIN;
		
		final CardDataImageSet.MaskType maskType = CardLoader.getImageSetMaskType(imageSet);
		
		// Double-faced sets drop their first character and share the cache entry of the shortened
		// name; a duplicate whose card is found recurses on that card's primary image set instead
		// of using its own key.
		if(maskType == CardDataImageSet.MaskType.DOUBLE_FACED_UR)
			imageSet = imageSet.substring(1);
		else if(maskType == CardDataImageSet.MaskType.DUPLICATE)
		{
			final Card cardObject = CardLoader.getCardByImageSet(imageSet);
			
			if(cardObject != null)
				return getCardImage(cardObject.getImageSets().getPrimaryImageSet());
		}
		
		// containsKey leaves access order untouched; only the later get or put refreshes the
		// entry.
		if(!cardImageCache.containsKey(imageSet))
		{
			final Image cardImage = new Image("file:images/cards/" + imageSet + ".jpg");
			
			final Image cachedCardImage;
			
			if(cardImage.isError())
			{
				final Card cardObject = CardLoader.getCardByImageSet(imageSet);
				// A failed load caches a back rather than retrying: main-deck cards get BACK_MAIN,
				// while unknown or non-main-deck cards get BACK_LRIG.
				cachedCardImage = cardObject != null && Deck.isMainDeckCard(cardObject) ? BACK_MAIN : BACK_LRIG;
			}
			else
			{
				cachedCardImage = maskType != CardDataImageSet.MaskType.IGNORE && maskType != CardDataImageSet.MaskType.VERTICAL_IGNORE ?
						getSuppressedWatermarkCardImage(imageSet, cardImage, maskType) : cardImage;
			}
			
			cardImageCache.put(imageSet, cachedCardImage);
			
			return cachedCardImage;
		}
		
		return cardImageCache.get(imageSet);
	}
	
	private Image getSuppressedWatermarkCardImage(final String imageSet, final Image cardImage, final CardDataImageSet.MaskType maskType)
	{
		// Only this exact size matches the mask coordinates below.
		if(cardImage.getWidth() == 250d && cardImage.getHeight() == 349d)
		{
			final Card cardObject = CardLoader.getCardByImageSet(imageSet);
			final WritableImage imageNew = new WritableImage(cardImage.getPixelReader(), 250, 349);
			
			final PixelReader readerMask;
			final int startX, endX, startY, endY;
			
			// Bounds are inclusive: portrait cards use a wide band (x 19 to 230, y 147 to 201),
			// and horizontal cards use the same band turned (x 97 to 151, y 69 to 280).
			if(!cardObject.isInHorizontalOrientation(maskType))
			{
				readerMask = MASK_SAMPLE.getPixelReader();
				startX = 19;
				endX = 230;
				startY = 147;
				endY = 201;
			}
			else
			{
				readerMask = MASK_SAMPLE_ROTATED.getPixelReader();
				startX = 97;
				endX = 151;
				startY = 69;
				endY = 280;
			}
			
			final PixelReader reader = imageNew.getPixelReader();
			final PixelWriter writer = imageNew.getPixelWriter();
			
			for(int x = startX; x <= endX; x++)
				for(int y = startY; y <= endY; y++)
				{
					final Color colMask = readerMask.getColor(x, y);
					
					if(colMask.getOpacity() > 0d)
					{
						final Color col = reader.getColor(x, y);
						
						// Division brightens each channel, clamped to 1: a red of 0.4 under a mask
						// red of 0.5 becomes 0.8. The written pixel is fully opaque.
						final double r = Math.min(1d, col.getRed() / colMask.getRed());
						final double g = Math.min(1d, col.getGreen() / colMask.getGreen());
						final double b = Math.min(1d, col.getBlue() / colMask.getBlue());
						
						writer.setColor(x, y, Color.color(r, g, b));
					}
				}
			
			return imageNew;
		}
		
		// The unmasked image is returned and then cached by getCardImage.
		System.err.println("Warning: Wrong dimensions for card image " + imageSet + "! Watermark suppression skipped.");
		
		return cardImage;
	}
}
