/*
 * Draws a pulsing white overlay on one field zone at a time. install sizes the rectangle to the
 * zone and moves this node in the field's child list so it follows the zone node. It then starts a
 * fade registered with AnimationTracker. uninstall hides the overlay and unregisters and stops the
 * fade.
 */
package open.batoru.game;

import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.MagicBoxLid;
import open.batoru.game.animations.tracker.AnimationTracker;

public class FieldZoneHighlighter extends Group3D {
	private final Rectangle rectangle = new Rectangle();
	private final FadeTransition ft = new FadeTransition();
	private final PlayerField field;

	public FieldZoneHighlighter(PlayerField field) {
		this.field = field;

		this.rectangle.setFill(Color.WHITE);
		this.rectangle.setMouseTransparent(true);
		this.rectangle.setVisible(false);

		// Opacity swings between 0 and 0.25, taking 500 ms each way, until uninstall stops it.
		this.ft.setDuration(Duration.millis(500));
		this.ft.setNode(this.rectangle);
		this.ft.setFromValue(0);
		this.ft.setToValue(0.25);
		this.ft.setCycleCount(Animation.INDEFINITE);
		this.ft.setAutoReverse(true);

		this.getChildren().add(this.rectangle);
	}

	public void install(FieldZone zone) {
		// Reinstalling while visible first stops and untracks the running fade, so it is only
		// registered once.
		if(this.rectangle.isVisible()) {
			this.uninstall();
		}

		this.rectangle.setWidth(zone.getWidth());
		this.rectangle.setHeight(zone.getHeight());

		// Offsetting by half the zone's size from the zone node's translation centres the
		// rectangle on that point.
		this.setTransX(zone.getNode().getTransX() - zone.getWidth() * 0.5);
		this.setTransY(zone.getNode().getTransY() - zone.getHeight() * 0.5);
		this.setTransZ(zone.getNode().getTransZ() - 0.5);

		// Reorder
		this.field.getChildren().remove(this);

		// The overlay is removed beforehand so the indexes found here are correct. With a
		// MagicBoxLid present it goes two places after the lid, otherwise right after the zone
		// node; a zone node missing from the list gives indexOf -1 and therefore position 0.
		Optional<Node> magicBoxLid = this.field.getChildren().stream().filter(MagicBoxLid.class::isInstance).findFirst();

		if(magicBoxLid.isEmpty()) {
			this.field.getChildren().add(this.field.getChildren().indexOf(zone.getNode()) + 1, this);
		} else {
			this.field.getChildren().add(this.field.getChildren().indexOf(magicBoxLid.get()) + 2, this);
		}

		this.rectangle.setVisible(true);

		AnimationTracker.addRunningAnimation(this.ft);
		this.ft.play();
	}

	public void uninstall() {
		this.rectangle.setVisible(false);

		AnimationTracker.removeRunningAnimation(this.ft);
		this.ft.stop();
	}
}
