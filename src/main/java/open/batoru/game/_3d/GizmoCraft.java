/*
 * Assembles a pale-green gadget from a border, a big gear, a small gear, a text label and an
 * outlined number display, laid out for a vertical or a horizontal frame. setGearRotate turns the
 * two gears by the same angle in opposite directions, and setPercentValue forwards a value to the
 * number display, which starts at 0.
 */
package open.batoru.game._3d;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.game.FieldZoneNumbers;

public class GizmoCraft extends Group3D {
		
	private final Plane meshGearBig, meshGearSmall;
	private final FieldZoneNumbers numbers;
	private static final Color color = Color.PALEGREEN;
	
	public GizmoCraft(boolean isVertical) {
		Plane meshBorder = new Plane(349, 450, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("craft/border")));
		meshGearBig = new Plane(151, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("craft/gear_big")));
		meshGearSmall = new Plane(79, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("craft/gear_small")));
		Plane meshText = new Plane(127, 75, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("craft/text")));
		
		numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);
		numbers.setScale(.6);
		numbers.setValue(0.0);
		
		meshBorder.getMaterial().setDiffuseColor(color);
		meshGearBig.getMaterial().setDiffuseColor(color);
		meshGearSmall.getMaterial().setDiffuseColor(color);
		meshText.getMaterial().setDiffuseColor(color);
		numbers.setColor(color);
		
		// All parts sit at z -8, in front of the border.
		if (isVertical) {
			meshGearBig.setTranslate(-94, 141, -8);
			meshGearSmall.setTranslate(-18, 66, -8);
			numbers.setTranslate(68, 195, -8);
			meshText.setTranslate(97, 175, -8);
		}
		else {
			// The horizontal layout shifts every part 50 units lower in Y, moves the gears 50 left
			// and the number and text 50 right, and rotates the border 90 degrees: the big gear
			// goes from (-94, 141) to (-144, 91).
			meshGearBig.setTranslate(-144, 91, -8);
			meshGearSmall.setTranslate(-68, 16, -8);
			numbers.setTranslate(118, 145, -8);
			meshText.setTranslate(147, 125, -8);
			meshBorder.setRotateZ(90);
		}
		
		getChildren().addAll(meshBorder, meshGearBig, meshGearSmall, meshText, numbers);
	}
	
	public void setGearRotate(double angle) {
		meshGearBig.setRotateZ(angle);
		meshGearSmall.setRotateZ(-angle);
	}
	
	public void setPercentValue(double value) {
		numbers.setValue(value);
	}
	
}
