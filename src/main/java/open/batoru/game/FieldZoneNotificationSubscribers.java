/*
 * Draws a subscriber count plate whose number is shown by a FieldZoneNumbers row and changes with
 * an animation.
 */
package open.batoru.game;

import javafx.scene.paint.Color;

import open.batoru.ImageCache;
import open.batoru.game._3d.Plane;

public class FieldZoneNotificationSubscribers extends Plane {
	private final FieldZoneNumbers numbers;

	public FieldZoneNotificationSubscribers() {
		super(260, 110, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/notification_subs")), TextureTrimMode.LOWER_EDGE);

		this.setRotateX(60);
		this.setTransX(-150.0);
		this.setTransY(-170.0);
		this.setTransZ(-90.0);

		// The number is zero-padded to six digits with group spacing, so 1234 is shown as 001234,
		// split into 001 and 234.
		this.numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE, 3, 6);
		this.numbers.setColor(Color.BLACK);
		this.numbers.setScale(0.50);
		this.numbers.setTransZ(-2);
		this.numbers.setTransY(-15.0);
		this.numbers.setTransX(12.0);
		this.getChildren().add(this.numbers);

		this.setMouseTransparent(true);
	}

	public void setAsFlipped() {
		this.setRotateX(30);
		this.setRotateZ(180);
		this.setTransX(this.getTransX() + 90);
		this.setTransY(this.getTransY() + 35);
	}

	public void setValue(int value) {
		// Animates from the number currently shown to the new value, passing 0 as the base value.
		this.numbers.adjustValue(0, numbers.getValue(), value);
	}
}
