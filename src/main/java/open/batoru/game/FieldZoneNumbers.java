/*
 * Renders a number as a row of digit planes centred on the group's origin, with optional zero
 * padding and grouping gaps. setValue rebuilds the planes and reapplies the last tint. adjustValue
 * either jumps straight to a value or hands the change to an animation. setColor and
 * setColorByValue tint the current digits.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.AnimationAdjustZoneNumbers;

public class FieldZoneNumbers extends Group3D {
	public static enum NumberTexture {
		GRADIENT,
		OUTLINE;
	}

	private final List<Plane> listNumberPlanes = new ArrayList<>();
	private final NumberTexture textureType;
	private Color textureColor;
	private final int groupSize, zeroSize;
	private AnimationAdjustZoneNumbers aniChange;
	/**
	 * Starts at -1, so the first setValue with any other value builds the planes.
	 */
	private double value = -1;

	public FieldZoneNumbers(NumberTexture textureType) {
		this(textureType, 0, 0);
	}

	public FieldZoneNumbers(NumberTexture textureType, int groupSize, int zeroSize) {
		this.textureType = textureType;
		this.groupSize = groupSize;
		this.zeroSize = zeroSize;

		this.setMouseTransparent(true);
	}

	public void adjustValue(double baseValue, double oldValue, double newValue) {
		if(this.aniChange != null) {
			this.aniChange.stop();
		}

		// Animation is only applied between two non-infinite values
		if(oldValue == Double.POSITIVE_INFINITY || newValue == Double.POSITIVE_INFINITY) {
			this.setValue(newValue);
		} else {
			this.aniChange = new AnimationAdjustZoneNumbers(this, baseValue, oldValue, newValue);
			this.aniChange.play();
		}
	}

	public void setValue(double value) {
		// The equality check runs before clamping, so setValue(-5) while 0 is shown still rebuilds
		// the planes.
		if(this.value == value) {
			return;
		}

		// Negative values show as 0, which also keeps a minus sign out of the string that is
		// parsed digit by digit below.
		if(value < 0) {
			value = 0;
		}

		this.value = value;
		this.getChildren().clear();
		this.listNumberPlanes.clear();

		if(value == Double.POSITIVE_INFINITY) {
			Plane plane = new Plane(90, 64, ImageCache.INSTANCE.getImage(ImageCache.getDigitsTexturePath(Integer.MAX_VALUE)), Plane.TextureTrimMode.FRAME);
			this.listNumberPlanes.add(plane);

			this.getChildren().add(plane);
		} else {
			// With zeroSize 6, 1234.4 rounds to 1234 and becomes 001234; with zeroSize 0 it
			// becomes 1234.
			String numberString = this.zeroSize <= 0 ? String.valueOf(Math.round(value)) : ("%0" + this.zeroSize + "d").formatted(Math.round(value));

			int digitCount = numberString.length();
			// Half of the last digit's offset, negated, centres the row: three ungrouped digits
			// sit at -50, 0 and 50.
			double originOffset = -this.calculateOffset(digitCount - 1, digitCount) / 2;

			for(int i = 0; i < digitCount; i++) {
				int digit = Character.digit(numberString.charAt(i), 10);

				Plane plane = new Plane(45, 64, ImageCache.INSTANCE.getImage(ImageCache.getDigitsTexturePath(digit, this.textureType)),
						this.textureType == NumberTexture.GRADIENT ? Plane.TextureTrimMode.FRAME : Plane.TextureTrimMode.NONE);
				plane.setTransX(originOffset + this.calculateOffset(i, digitCount));

				this.listNumberPlanes.add(plane);
				this.getChildren().add(plane);
			}

			// New planes start untinted, so the stored color is applied again.
			if(this.textureColor != null) {
				this.setColor(this.textureColor);
			}
		}
	}

	public void setColor(Color color) {
		this.textureColor = color;

		for(Plane plane : this.listNumberPlanes) {
			plane.getMaterial().setDiffuseColor(color);
		}
	}

	public double getValue() {
		return this.value;
	}

	public AnimationAdjustZoneNumbers getAnimation() {
		return this.aniChange;
	}

	public final double calculateOffset(int i, int digitCount) {
		// Digits are 50 apart. When groupSize is positive, 15 more is added for each group
		// boundary before digit i, counting groups of three from the right. For 1234 the first
		// group is one digit, so digit 1 gets (1 + 2) / 3 = 1 gap and an offset of 65 instead of
		// 50.
		double offset = i * 50;

		if(this.groupSize > 0) {
			int firstGroupSize = digitCount % 3;

			if(firstGroupSize == 0) {
				firstGroupSize = 3;
			}

			int groupSpacesBefore = (i + (3 - firstGroupSize)) / 3;

			offset += (groupSpacesBefore * 5 * 3);
		}

		return offset;
	}

	public void setColorByValue(double valueBase, double valueNew) {
		// Unchanged values are white, values above the base light green, and values below it light
		// coral.
		if(valueNew == valueBase) {
			this.setColor(Color.WHITE);
		} else {
			if(valueNew > valueBase) {
				this.setColor(Color.LIGHTGREEN);
			} else {
				this.setColor(Color.LIGHTCORAL);
			}
		}
	}
}
