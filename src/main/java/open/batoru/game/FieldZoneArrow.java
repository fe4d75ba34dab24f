package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.TexturedMesh;
import open.batoru.game.animations.AnimationTexturedMeshFlash;

/**
 * Represents the arrow objects located on the field that indicate how the card on the zone can attack.
 * <p>
 * The class functions as a group containing the arrow and arrow decoration meshes.
 */
public class FieldZoneArrow extends Group3D
{
	/**
	 * The attack modifier flags that have been used in the last update. The initial value is {@code -1}.
	 * <p>
	 * The update returns early if the current value is equal to the next requested value.
	 */
	private int oldAttackModifierFlags = -1;
	
	/**
	 * The list of arrow meshes created in the last update. These are the actual meshes that were added to the group.
	 */
	private final List<TexturedMesh> cacheArrowMeshes = new ArrayList<>();

	/**
	 * Instantiates a new field arrow with no attack modifier flags.
	 */
	public FieldZoneArrow()
	{
		// Since oldAttackModifierFlags starts at -1, flags 0 pass the equality check and the plain
		// arrow is built.
		updateAttackModifierFlags(0);
		setMouseTransparent(true);
	}
	
	/**
	 * Updates the displayed arrows using given attack modifier flags.
	 * <p>
	 * The previously displayed meshes are removed and new ones are created according to the flags.
	 * 
	 * @param flagsAttackModifier the flags of the game effects or characteristics that modify attacking of the card
	 */
	public final void updateAttackModifierFlags(int flagsAttackModifier)
	{
		// Unchanged flags skip the rebuild, so calling this repeatedly with the same value costs
		// nothing.
		if (oldAttackModifierFlags == flagsAttackModifier)
			return;
		
		// Remove existing arrows from the group:
		oldAttackModifierFlags = flagsAttackModifier;
		// Only the meshes this method added are removed; any other children of the group stay.
		for (TexturedMesh mesh : cacheArrowMeshes)
			getChildren().remove(mesh);
		cacheArrowMeshes.clear();
		
		// CANT_ATTACK overrides every other flag and leaves the group without arrows.
		if ((flagsAttackModifier & GameConst.AttackModifierFlag.CANT_ATTACK) != 0) // if "can't attack", hide, finish
			return;
		
		Plane arrow1 = newArrow(flagsAttackModifier); // basic arrow (can be either: default or direct)
		getChildren().add(arrow1);
		cacheArrowMeshes.add(arrow1);
		
		Plane arrowDecoration1 = null;
		Plane arrowDecoration2 = null;
		
		if ((flagsAttackModifier & GameConst.AttackModifierFlag.FORCE_ATTACK) != 0) // if "must attack", add deco arrows mark
		{
			arrowDecoration1 = newArrowDecoration("forced");
			getChildren().add(arrowDecoration1);
			cacheArrowMeshes.add(arrowDecoration1);
			// With a single arrow, the two decorations sit at X -32 and X 32.
			arrowDecoration1.setTransX(-32.0);
			
			arrowDecoration2 = newArrowDecoration("forced");
			getChildren().add(arrowDecoration2);
			cacheArrowMeshes.add(arrowDecoration2);
			arrowDecoration2.setTransX(32.0);
		}
		
		// TRIPLE_CRUSH alone also enters this block. With triple crush and forced attack, arrows
		// end up at -64, 0 and 64, and decorations at -96 and 96.
		if ((flagsAttackModifier & GameConst.AttackModifierFlag.DOUBLE_CRUSH) != 0 || (flagsAttackModifier & GameConst.AttackModifierFlag.TRIPLE_CRUSH) != 0) // "2" or "3" arrows
		{
			Plane arrow2 = newArrow(flagsAttackModifier);
			getChildren().add(arrow2);
			cacheArrowMeshes.add(arrow2);
			
			if (arrowDecoration1 != null) // shift deco arrow positions outwards along with the arrows
				arrowDecoration1.setTransX(arrowDecoration1.getTransX() - 64.0);
			arrow1.setTransX(-64.0);
			arrow2.setTransX(64.0);
			if (arrowDecoration2 != null) // shift deco arrow positions outwards along with the arrows
				arrowDecoration2.setTransX(arrowDecoration2.getTransX() + 64.0);
		}
		
		if ((flagsAttackModifier & GameConst.AttackModifierFlag.TRIPLE_CRUSH) != 0)
		{
			// The third arrow keeps X 0, between the two shifted arrows.
			Plane arrow3 = newArrow(flagsAttackModifier);
			getChildren().add(arrow3);
			cacheArrowMeshes.add(arrow3);
		}
	}
	
	/**
	 * Creates a new arrow mesh with the texture inferred from the supplied attack modifier flags.
	 * 
	 * @param flagsAttackModifier the attack modifier flags
	 * @return the newly instantiated arrow mesh
	 */
	private Plane newArrow(int flagsAttackModifier)
	{
		String image;
		// The ASSASSIN flag picks the texture for every arrow built from these flags, not only the
		// first one.
		if ((flagsAttackModifier & GameConst.AttackModifierFlag.ASSASSIN) != 0)
			image = "direct"; // mark the attacker if direct attack (for basic arrow)
		else
			image = "default"; // default mark for normal "non-direct" attacks
		
		return newArrow(image);
	}

	/**
	 * Instantiates a new textured arrow mesh using the supplied arrow texture name (identifier).
	 * 
	 * @param image the name of the arrow image (without the extension)
	 * @return the newly instantiated arrow mesh prepared for addition to the Group3D children
	 */
	private Plane newArrow(String image)
	{
		return new Plane(64, 34, (image != null) ? ImageCache.INSTANCE.getImage("textures/zones/arrows/" + image + ".png") : null, Plane.TextureTrimMode.UPPER_EDGE);
	}
	
	/**
	 * Instantiates a new textured arrow decoration mesh using the supplied decoration name (identifier).
	 *
	 * @param image the name of the decoration image (without the extension)
	 * @return the newly instantiated arrow decoration mesh prepared for addition to the Group3D children
	 */
	private Plane newArrowDecoration(String image)
	{
		return new Plane(64, 34, (image != null) ? ImageCache.INSTANCE.getImage("textures/zones/arrows/deco_" + image + ".png") : null);
	}
	
	/** 
	 * Runs a flashing animation over all of arrow meshes currently displayed, as determined by {@link AnimationTexturedMeshFlash}.
	 * 
	 * @param color the base color for the animation
	 * @see open.batoru.game.animations.AnimationTexturedMeshFlash 
	 */
	public void flash(Color color)
	{
		AnimationTexturedMeshFlash aniFlash;
		for (TexturedMesh mesh : cacheArrowMeshes)
		{
			// Every flash starts from WHITE and is not kept. A later call starts new animations
			// without stopping these ones.
			aniFlash = new AnimationTexturedMeshFlash(mesh, Color.WHITE, color, true);
			aniFlash.play();
		}
	}
}
