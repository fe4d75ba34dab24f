package open.batoru.game._3d.textures;

import open.batoru.ImageCache;

/**
 * Creates the texture layers of the card states (selected, targeted, disabled, frozen, ...).
 */
public final class UtilTextureLayer
{
	/**
	 * A card state shown on the card's texture. The alias is the alias of the state's layers, used to find and remove
	 * them. Except DISABLED, which turns the card grey, each state lays a card-sized (250×349) image over the card,
	 * loaded from {@code images/textures/cards/<name>.png}.
	 */
	public enum TextureType
	{
		SELECTED("selected", "selected", ImageTextureLayer.ImageLayerType.SELF_ILLUMINATION),
		//	Both target marks share one alias, so that they are removed together:
		TARGET("target", "target", ImageTextureLayer.ImageLayerType.SELF_ILLUMINATION),
		TARGET_OWN("target", "target_own", ImageTextureLayer.ImageLayerType.SELF_ILLUMINATION),
		DISABLED("disabled", null, null),
		FROZEN("frozen", "frozen", ImageTextureLayer.ImageLayerType.DIFFUSE),
		DRIVE("drive", "drive", ImageTextureLayer.ImageLayerType.DIFFUSE),
		FORCEATK("forceatk", "forceatk", ImageTextureLayer.ImageLayerType.DIFFUSE),
		AWAKENED("awakened", "awakened", ImageTextureLayer.ImageLayerType.DIFFUSE),
		BLOOD_CRYSTAL_ARMED("blood_crystal_armed", "blood_crystal_armed", ImageTextureLayer.ImageLayerType.DIFFUSE),
		TANABATA("tanabata", "tanabata", ImageTextureLayer.ImageLayerType.DIFFUSE),
		SHOOT("shoot", "shoot", ImageTextureLayer.ImageLayerType.DIFFUSE),
		LANCER("lancer", "lancer", ImageTextureLayer.ImageLayerType.DIFFUSE),
		SLANCER("slancer", "slancer", ImageTextureLayer.ImageLayerType.DIFFUSE),
		SHADOW("shadow", "shadow", ImageTextureLayer.ImageLayerType.DIFFUSE),
		MULTIENER("multiener", "multiener", ImageTextureLayer.ImageLayerType.DIFFUSE),
		CANTATK("cantatk", "cantatk", ImageTextureLayer.ImageLayerType.DIFFUSE),
		DOUBLECRUSH("doublecrush", "doublecrush", ImageTextureLayer.ImageLayerType.DIFFUSE),
		;
		
		public final String alias;
		private final String textureName;
		private final ImageTextureLayer.ImageLayerType imageLayerType;
		
		private TextureType(String alias, String textureName, ImageTextureLayer.ImageLayerType imageLayerType)
		{
			this.alias = alias;
			this.textureName = textureName;
			this.imageLayerType = imageLayerType;
		}
	}
	
	/**
	 * Creates a new layer of a card state, every call (an image layer's view can be on one card only).
	 * 
	 * @param type the card state
	 * @return a layer whose alias is the type's alias
	 */
	public static TextureLayer<?> getTexture(TextureType type)
	{
		if(type == TextureType.DISABLED)
		{
			return new PostProcessPixelTextureLayer(type.alias, (x, y, color) -> color.grayscale());
		}
		
		return new ImageTextureLayer(type.alias, ImageCache.INSTANCE.getImage("textures/cards/" + type.textureName + ".png"), type.imageLayerType);
	}
	
	// Prevent instantiation
	private UtilTextureLayer() {}
}
