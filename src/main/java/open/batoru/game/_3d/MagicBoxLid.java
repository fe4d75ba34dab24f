/*
 * Shows one half of a magic box lid as a 175 by 450 plane, tinted with the magic box zone colour,
 * so a left and a right half cover a zone together. addToZone places the half beside the zone
 * centre and adds it to the owner's player field; removeFromZone uses the zone stored by that
 * call.
 */
package open.batoru.game._3d;

import javafx.scene.shape.CullFace;

import open.batoru.ImageCache;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.Zone;
import open.batoru.ui.UI;

public class MagicBoxLid extends Plane
{
	private final boolean isLeft;
	
	private Zone zone;
	
	public MagicBoxLid(boolean isLeft)
	{
		super(175, 450, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("magic_box/lid_half")));
		
		getMaterial().setDiffuseColor(GameConst.CardUnderType.ZONE_MAGIC_BOX.color);
		
		// 87.5 is half of the 175 width, placing the pivot at one side edge of the half.
		setPivot(87.5d * (isLeft ? -1 : 1), 0, 0);
		
		if(isLeft == false)
		{
			//	Image UV coordinates modified to flip image:
			getMesh().getTexCoords().setAll(1, 0, 0, 0, 1, 1, 0, 1);
		}
		
		getRender().setCullFace(CullFace.NONE);

		this.isLeft = isLeft;
	}
	
	public void addToZone(Zone zone)
	{
		// The left half is centred at zone X minus 87.5 and the right at plus 87.5, so their inner
		// edges meet at the zone centre.
		setTransX(zone.getNode().getTransX() - (175 * (isLeft ? 1 : -1) * 0.5d));
		setTransY(zone.getNode().getTransY());
		setTransZ(zone.getNode().getTransZ() + 2);	//	placed slightly above the zone
		
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().add(this);
		
		this.zone = zone;
	}
	
	public void removeFromZone()
	{
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Zone.getZoneOwner(zone)).getChildren().remove(this);
	}
	
	public boolean isLeft()
	{
		return isLeft;
	}
}
