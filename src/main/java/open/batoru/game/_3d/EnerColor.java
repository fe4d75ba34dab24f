/*
 * A colour-choice plane in an ener group, turned 90 degrees and stacked by its offset. Hovering
 * turns it from silver to white, with a hand cursor, only while it is unlocked and the group has
 * no selected colour; a click while unlocked goes to the current game's player control. Locking
 * swaps in a grayscale copy of the texture and runs the optional lock handler. pickedValue is only
 * stored and returned here.
 */
package open.batoru.game._3d;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.core.Game;
import open.batoru.data.CardConst.CardColor;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game._3d.textures.UtilTexture;

/**
 * 適切な色を選択するボタン。
 * @see FieldZoneEnerGroup
 */
public class EnerColor extends Plane {
	
	private final FieldZoneEnerGroup sourceEnerGroup;
	private final CardColor color;
	private final int offset;
	private String pickedValue;
	private boolean isLocked;
	private Runnable handlerLocked;
	
	public EnerColor(FieldZoneEnerGroup sourceEnerGroup, CardColor color, int offset) {
		super(
			(int)sourceEnerGroup.getEnerColorSize(),
			ImageCache.INSTANCE.getImage(ImageCache.getColorTexturePath(color))
		);
		
		this.sourceEnerGroup = sourceEnerGroup;
		this.color = color;
		this.offset = offset;
		
		getMaterial().setDiffuseColor(Color.SILVER);
		
		// Each offset step moves the plane 1.5 sizes toward negative Y: with size 40, offset 2
		// sits at -120.
		setTransY(-offset * sourceEnerGroup.getEnerColorSize() * 1.5);
		setRotateZ(90);
		
		setOnMouseEntered((MouseEvent event) -> {
			if (!isLocked && sourceEnerGroup.getSelectedEnerColor() == null) {
				getMaterial().setDiffuseColor(Color.WHITE);
				setCursor(Cursor.HAND);
			}
		});
		setOnMouseExited((MouseEvent event) -> {
			if (!isLocked && sourceEnerGroup.getSelectedEnerColor() == null) {
				getMaterial().setDiffuseColor(Color.SILVER);
				setCursor(Cursor.DEFAULT);
			}
		});
		setOnMouseClicked((MouseEvent event) -> {
			if (!isLocked)
				Game.getCurrentGame().getPlayerControl().onEnerColorClicked(this);
		});
	}
	
	public FieldZoneEnerGroup getSourceEnerGroup() {
		return sourceEnerGroup;
	}
	
	public CardColor getColor() {
		return color;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setPickedValue(String colorValue) {
		this.pickedValue = colorValue;
	}
	
	public String getPickedValue() {
		return pickedValue;
	}
	
	public void setLocked(boolean set) {
		this.isLocked = set;
		
		getMaterial().setDiffuseMap(
			set ? UtilTexture.grayscale(ImageCache.INSTANCE.getImage(ImageCache.getColorTexturePath(color))) :
			ImageCache.INSTANCE.getImage(ImageCache.getColorTexturePath(color))
		);
		
		// The handler runs on both locking and unlocking.
		if (handlerLocked != null)
			handlerLocked.run();
	}
	
	public boolean isLocked() {
		return isLocked;
	}
	
	public void setOnEnerColorLocked(Runnable handlerLocked) {
		// Only one handler is kept; a later call replaces it.
		this.handlerLocked = handlerLocked;
	}
	
}
