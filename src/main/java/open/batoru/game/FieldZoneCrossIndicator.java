package open.batoru.game;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.textures.UtilTexture;

/**
 * Represents a cross indicator displayed on one side of a card, showing whether the card is crossed on that side.
 */
public class FieldZoneCrossIndicator extends Plane
{
	/**
	 * The side of the card the indicator is placed on.
	 */
	public static enum CrossPosition
	{
		LEFT, RIGHT
	}
	
	/**
	 * The enumeration of supported cross indicator states.
	 */
	public static enum CrossState
	{
		/**
		 * Dimmed grayscale texture with the disabled outline.
		 */
		DISABLED,
		/**
		 * The default state; grayscale texture, used when the corresponding side is not crossed.
		 */
		INACTIVE,
		/**
		 * The corresponding side is crossed.
		 */
		ACTIVE,
		/**
		 * The corresponding side is crossed and the card is downed; displayed brighter than the active state.
		 */
		DOWNED,
		/**
		 * The heaven state; full brightness with the heaven outline.
		 */
		HEAVEN
	}

	/**
	 * The paths to the indicator texture and to the outline textures for the disabled and heaven states.
	 */
	private static final String TEXTURE_ACTIVE = "/textures/zones/cross/heaven_half.png",
								TEXTURE_OUTLINE_DISABLED = "textures/zones/cross/outline_disabled.png",
								TEXTURE_OUTLINE_HEAVEN = "textures/zones/cross/outline_heaven.png";
	/**
	 * The side of the card this indicator represents.
	 */
	private final CrossPosition position;
	
	/**
	 * The current state of the indicator.
	 */
	private CrossState state;

	/**
	 * Instantiates a new cross indicator for the specified position.
	 * 
	 * @param position the side of the card indicated by the new instance
	 */
	public FieldZoneCrossIndicator(CrossPosition position)
	{
		// The shared grayscale texture comes from a static method so it can be built before
		// super() runs.
		super(60, 113, getTextureInactive());
		if (position == CrossPosition.RIGHT) // for the right side, mirror the indicator texture horizontally
			getMesh().getTexCoords().setAll(1, 0, 0, 0, 1, 1, 0, 1);
		this.position = position;
		
		// state is still null here, so INACTIVE passes the equality guard and the material gets
		// set.
		setState(CrossState.INACTIVE);
		
		setMouseTransparent(true);
	}
	
	/**
	 * The lazily created grayscale version of the active texture, shared by all instances.
	 */
	private static Image cacheTextureInactive;

	/**
	 * Acquires the cached grayscale inactive texture, creating it on first use.
	 * 
	 * @return the grayscale indicator texture for the inactive state
	 */
	private static Image getTextureInactive()
	{
		// The grayscale image is built on first use and then reused by every indicator.
		if (cacheTextureInactive == null)
			cacheTextureInactive = UtilTexture.grayscale(ImageCache.INSTANCE.getImage(TEXTURE_ACTIVE));
		return cacheTextureInactive;
	}

	/**
	 * Updates the material properties for the mesh in the indicator.
	 * <p>
	 * If the requested state is {@code null} or identical to the existing one, nothing is changed.
	 * 
	 * @param state the state of the cross indicator to be applied
	 */
	public final void setState(CrossState state)
	{
		// null is ignored, so once the constructor has run the state never goes back to null.
		if (state == null || state == this.state)
			return;
		
		this.state = state;
		switch (state)
		{
			case DISABLED:
				getMaterial().setDiffuseColor(Color.DIMGREY);
				getMaterial().setDiffuseMap(getTextureInactive());
				getMaterial().setSelfIlluminationMap(ImageCache.INSTANCE.getImage(TEXTURE_OUTLINE_DISABLED));
				return;
				
			case INACTIVE:
				// INACTIVE and ACTIVE share the 128 grey tint and differ only in texture; DOWNED
				// uses a brighter 240 grey.
				getMaterial().setDiffuseColor(Color.rgb(128, 128, 128));
				getMaterial().setDiffuseMap(getTextureInactive());
				getMaterial().setSelfIlluminationMap(null);
				return;
				
			case ACTIVE:
				getMaterial().setDiffuseColor(Color.rgb(128, 128, 128));
				getMaterial().setDiffuseMap(ImageCache.INSTANCE.getImage(TEXTURE_ACTIVE));
				getMaterial().setSelfIlluminationMap(null);
				return;
				
			case DOWNED:
				getMaterial().setDiffuseColor(Color.rgb(240, 240, 240));
				getMaterial().setDiffuseMap(ImageCache.INSTANCE.getImage(TEXTURE_ACTIVE));
				getMaterial().setSelfIlluminationMap(null);
				return;
				
			// updateState never selects HEAVEN or DISABLED; only a direct setState call applies
			// them.
			case HEAVEN:
				getMaterial().setDiffuseColor(Color.WHITE);
				getMaterial().setDiffuseMap(ImageCache.INSTANCE.getImage(TEXTURE_ACTIVE));
				getMaterial().setSelfIlluminationMap(ImageCache.INSTANCE.getImage(TEXTURE_OUTLINE_HEAVEN));
				return;
		}
	}
	
	/**
	 * Gets the position indicated by this indicator.
	 * 
	 * @return the cross indicator position
	 */
	public CrossPosition getPosition()
	{
		return position;
	}
	
	/**
	 * Gets the state of the cross indicator.
	 * 
	 * @return the state of the cross indicator
	 */
	public CrossState getState()
	{
		return state;
	}
	
	/**
	 * Updates the state of the cross indicator using the card state flags.
	 * 
	 * @param newValue the card state flags
	 */
	public void updateState(int newValue)
	{
		// The LEFT indicator reads CROSSED_LEFT and the RIGHT one reads CROSSED_RIGHT; both read
		// the shared DOWNED flag.
		final boolean isCrossed = (newValue & (position == CrossPosition.LEFT ? GameConst.CardStateFlag.CROSSED_LEFT : GameConst.CardStateFlag.CROSSED_RIGHT)) != 0;
		final boolean isDowned = (newValue & GameConst.CardStateFlag.DOWNED) != 0;
		
		// An uncrossed side always goes to INACTIVE, which also clears HEAVEN and DISABLED. A
		// crossed HEAVEN indicator that is no longer downed drops to ACTIVE.
		if (!isCrossed)
			setState(CrossState.INACTIVE);
		else if (getState() != CrossState.HEAVEN || !isDowned)
			setState(isDowned ? CrossState.DOWNED : CrossState.ACTIVE);
		// else the "heaven" state is kept while downed
	}
}
