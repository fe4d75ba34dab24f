/*
 * Draws a notification plate with a bell icon and a red count badge, and swings the bell each time
 * the count is set. The badge digits are a half-scale FieldZoneNumbers. A count of zero hides the
 * badge at once and the whole plate after the swing.
 */
package open.batoru.game;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import open.batoru.ImageCache;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;

public class FieldZoneNotificationCollaboLiver extends Plane {
	private final Plane iconBell;
	private final Group3D nodeCircleNumbers;
	private final FieldZoneNumbers numbers;

	public FieldZoneNotificationCollaboLiver() {
		super(111, 117, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/notification")));

		// The plate is tilted 60 degrees on X and offset from its parent.
		this.setRotateX(60);
		this.setTransX(-150.0);
		this.setTransY(-170.0);
		this.setTransZ(-90.0);

		// The bell sits 20 above the plate's centre; the red badge, radius 24, sits at (50, -55).
		this.iconBell = new Plane(43, ImageCache.INSTANCE.getImage(ImageCache.getGFXTexturePath("vtuber/bell")));
		this.iconBell.setTransY(-20.0);
		this.iconBell.setTransZ(-2.0);
		this.getChildren().add(this.iconBell);

		this.nodeCircleNumbers = new Group3D();

		Circle circleNumbers = new Circle(24.0, Color.RED);
		this.nodeCircleNumbers.getChildren().add(circleNumbers);

		this.nodeCircleNumbers.setTransY(-55.0);
		this.nodeCircleNumbers.setTransX(50.0);
		this.nodeCircleNumbers.setTransZ(-2);
		this.getChildren().add(this.nodeCircleNumbers);

		this.numbers = new FieldZoneNumbers(FieldZoneNumbers.NumberTexture.OUTLINE);
		this.numbers.setScale(0.5);
		this.numbers.setTransZ(-2);
		this.nodeCircleNumbers.getChildren().add(this.numbers);

		this.setMouseTransparent(true);
	}

	public void setAsFlipped() {
		// The offsets are added to the current position, so each call moves the plate another 90
		// on X and 35 on Y.
		this.setRotateX(30);
		this.setRotateZ(180);
		this.setTransX(this.getTransX() + 90);
		this.setTransY(this.getTransY() + 35);
	}

	public void setValue(int value) {
		this.numbers.setValue(value);

		// The bell rotates to -30 degrees, back to 0, to 30 and back to 0 over 800 ms, one step
		// every 200 ms.
		Timeline t = new Timeline(
				new KeyFrame(Duration.millis(200.0), new KeyValue(this.iconBell.getRender().rotateProperty(), -30)),
				new KeyFrame(Duration.millis(400.0), new KeyValue(this.iconBell.getRender().rotateProperty(), 0)),
				new KeyFrame(Duration.millis(600.0), new KeyValue(this.iconBell.getRender().rotateProperty(), 30)),
				new KeyFrame(Duration.millis(800.0), new KeyValue(this.iconBell.getRender().rotateProperty(), 0))
		);

		t.setAutoReverse(true);
		t.setCycleCount(1);

		// For zero, the badge is hidden immediately and the plate is hidden from the timeline's
		// finish handler.
		if(value == 0) {
			this.nodeCircleNumbers.setVisible(false);
			t.setOnFinished(e -> {
				this.setVisible(false);
			});
		}

		t.play();
	}
}
