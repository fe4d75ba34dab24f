package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.ui.UI;

/**
 * Represents one of the 3D card zones on the game field for either of the players.
 * <p>
 * FieldZone class extends upon {@link Zone} class and represents a zone that is placed on the game field with its own textured zone mesh.
 */
public abstract class FieldZone extends Zone implements TargetFilter.Targetable, Disposable
{
	/**
	 * Represents an enumeration of zone types.
	 * <p>
	 * The type of the zone is used for getting the zone texture.
	 */
	public static enum ZoneType
	{
		SIGNI, // SIGNI zone
		CHEER, // cheer zone
		LRIG, // LRIG zone
		DECK_MAIN, // main deck zone 
		DECK_LRIG, // LRIG deck zone
		TRASH, // trash zone
		TRASH_LRIG, // LRIG trash zone
		CHECK, // check zone
		LRIG_KEY, // LRIG key zone
		KEY, // key zone
		ENER, // ener zone
		LIFE_CLOTH // life cloth zone
	}
	
	/**
	 * The default color used to tint the {@code zoneMesh} and as the base color of the flashing animation.
	 * By default it is set to {@link Color#WHITE}.
	 */
	private Color defaultColor = Color.WHITE;
	/**
	 * The currently running flashing animation of the zone mesh, if any.
	 */
	private AnimationTexturedMeshFlash aniFlash;
	/**
	 * The mesh representing this zone (field area of the zone); created in the constructor.
	 */
	private final Plane zoneMesh;

	/**
	 * Instantiates a new field zone at particular scene position and of given logical size.
	 * 
	 * @param x the X position of the zone
	 * @param y the Y position of the zone
	 * @param width the logical width of the zone
	 * @param height the logical height of the zone
	 * @param zoneType the type of zone determining the texture to be used on the visible zone mesh
	 */
	public FieldZone(double x, double y, int width, int height, ZoneType zoneType)
	{
		// The logical size is handed to the base zone first, and the zone mesh is then built with
		// that same width and height.
		super(width, height);
		zoneMesh = new Plane(width, height, ImageCache.INSTANCE.getImage(ImageCache.getZoneTexturePath(zoneType)));
		// The mesh becomes a child of the zone node, so the translation below moves the mesh and
		// the node together.
		getNode().getChildren().addAll(zoneMesh);
		getNode().setTranslate(x, y);
		
		// This runs last because the handlers reference zoneMesh, which must already be assigned.
		installMouseEvents();
	}
	
	/**
	 * Binds the event handlers to the mouse events on the zone.
	 * <p>
	 * This method installs the following handlers:
	 * <ul>
	 * <li>mouse enter handler for installing the zone highlighter upon cursor entering the zone mesh area</li>
	 * <li>mouse exit handler for uninstalling the highlighter when the cursor leaves the mesh area</li>
	 * <li>mouse click handler passing the click on the zone to the player control of the current game</li>
	 * </ul>
	 */
	private void installMouseEvents()
	{
		zoneMesh.setOnMouseEntered((event) -> installZoneHighlighter());
		zoneMesh.setOnMouseExited((event) -> uninstallZoneHighlighter());
		
		// Clicks are bound on the whole zone node, while hover is bound only on the mesh.
		getNode().setOnMouseClicked((event) -> Game.getCurrentGame().getPlayerControl().onZoneClicked(this));
	}

	/**
	 * Gets the card origin offset for the card at specific zero-based position.
	 * <p>
	 * This is used for the default rearranging of the cards; each next card is placed further along the Z axis.
	 * 
	 * @param index the zero-based position of the card on the zone
	 * @return the offset of the card
	 */
	@Override
	protected Vector3D getCardOriginOffset(int index)
	{
		// Each card sits 4 units further along negative Z; index 0 is at Z 0 and index 3 is at Z
		// -12.
		return new Vector3D(0.0, 0.0, -(index) * 4.0);
	}
	
	/**
	 * Prepares the animation for rearranging the cards on this zone.
	 * <p>
	 * The base method sets the handler via {@link #setOnRearrangeAnimationInterpolate} in order to move the cards along the Z axis over the animation
	 * interpolation fraction.
	 * 
	 * @param rearrangeType the rearrangement type being handled
	 * @param addPosition the position of the card(s) being added, in case of {@link Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType#CARD_ADDED CARD_ADDED}
	 */
	@Override
	public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition)
	{
		// Nothing is prepared when no index was modified (-1), when the zone is empty, or when the
		// modified index equals the card count.
		if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty() || getLastModifiedIndex() == getTotalCards())
			return;
		
		// A card added at the bottom shifts every target down by one slot, so the card at list
		// index 0 aims for Z -4 instead of 0.
		int offset = (rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED && (addPosition == ZonePosition.BOTTOM)) ? 1 : 0;
		
		List<RearrangeAnimationData> listData = new ArrayList<>();
		for (int i = 0; i < getTotalCards(); i++)
		{
			Card3D card3D = getZoneCardList().get(i);
			double start = card3D.getTransZ();
			double end = getCardOriginOffset(i + offset).getZ();
			double diff = start - end;
			// Cards already at their target are left out, so the handler only moves the cards that
			// change position.
			if (diff != 0)
				listData.add(new RearrangeAnimationData(card3D, start, diff));
		}

		// Because start - diff equals end, frac 0 leaves a card in place and frac 1 lands it on
		// its slot; for start -8 and end -4, frac 0.5 gives -6.
		setOnRearrangeAnimationInterpolate((frac) -> {
			for (RearrangeAnimationData data: listData)
				data.card3D().setTransZ(data.start() - data.diff() * frac);
		});
	}

	/**
	 * Returns the zone mesh; this is a dedicated mesh for the field object corresponding to the used type of zone and set up in the constructor.
	 * 
	 * @return the zone mesh
	 */
	public final Plane getZoneMesh()
	{
		return zoneMesh;
	}
	
	/**
	 * Sets the default color used to tint the {@link #zoneMesh}.
	 * <p>
	 * The new color is applied to the mesh material immediately, and is also used as the base color of later flashing animations.
	 * 
	 * @param color the default color value to be used
	 */
	public void setDefaultColor(Color color)
	{
		defaultColor = color;
		// The color is applied to the material at once, but a flash that is already running keeps
		// the base color it was started with.
		zoneMesh.getMaterial().setDiffuseColor(color);
	}
	
	/**
	 * Gets the default color used to tint the {@link #zoneMesh}.
	 * 
	 * @return the default color
	 */
	public Color getDefaultColor()
	{
		return defaultColor;
	}
	
	/** 
	 * Runs a flashing animation over the zone mesh, as determined by {@link AnimationTexturedMeshFlash}.
	 * Any previously running flashing animation is stopped.
	 * 
	 * @param color the base color for the animation
	 * @see open.batoru.game.animations.AnimationTexturedMeshFlash
	 */
	public void flashZoneMesh(Color color)
	{
		// The previous flash is stopped first so that two animations never drive the same
		// material.
		if (aniFlash != null)
			aniFlash.stop();
		// defaultColor is read at call time as the base color of the new flash.
		aniFlash = new AnimationTexturedMeshFlash(zoneMesh, defaultColor, color, true);
		aniFlash.play();
	}
	
	/**
	 * Installs the zone highlighter of the player field this zone belongs to on this zone.
	 */
	public void installZoneHighlighter()
	{
		// The player field is looked up by this zone's flip, so the highlighter is installed on
		// the field of the zone's owner.
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped()).getZoneHighlighter().install(this);
	}
	
	/**
	 * Uninstalls the zone highlighter of the player field this zone belongs to. 
	 */
	public void uninstallZoneHighlighter()
	{
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped()).getZoneHighlighter().uninstall();
	}

	/**
	 * Checks whether the supplied zone is occupied.
	 * <p>
	 * The zone is occupied if its node is visible and its top card is face up on the field
	 * (using {@link Card3D#isFaceUpOnField(Card3D)}).
	 * 
	 * @param zone the field zone
	 * @return {@code true} if the zone is visible and its top card is present and facing up, {@code false} otherwise
	 */
	public static boolean isOccupied(FieldZone zone)
	{
		// A hidden zone counts as unoccupied whatever cards it holds; the visibility check is made
		// before the top card is inspected.
		return zone.getNode().isVisible() && Card3D.isFaceUpOnField(zone.getTopCard());
	}
	
	/**
	 * Disposes the zone, unbinds its mouse event handlers and releases the zone mesh texture.
	 * <p>
	 * Overriding methods should call this method.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		
		zoneMesh.setOnMouseEntered(null);
		zoneMesh.setOnMouseExited(null);
		getNode().setOnMouseClicked(null);
		// Only the texture is released here; the mesh itself stays in the node.
		zoneMesh.getMaterial().setDiffuseMap(null);
	}
}
