/*
 * Draws a gold ring that ripples outward beside one cross indicator of a SIGNI zone, on the player
 * field picked by whether the zone is flipped. The constructor resolves the indicator and the
 * field. Play builds the ring, positions its group and adds it to the field before starting. The
 * finish handler removes the group again.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;

import open.batoru.game.FieldZoneCrossIndicator;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

/**
 * Expanding ripple of color, offset left or right based on the given cross position.
 */
public class AnimationHeaven extends TrackableAnimation {
	
	private final FieldZoneCrossIndicator crossIndicator;
	
	private final Group3D node = new Group3D();
	
	private Circle ripple;
	
	private final PlayerField field;	
	
	public AnimationHeaven(ZoneSIGNI zoneSIGNI, FieldZoneCrossIndicator.CrossPosition position) {
		setInterpolator(Interpolator.EASE_OUT);
		
		setStaticCycleDuration(400);
		
		this.crossIndicator = zoneSIGNI.getZoneCrossIndicator(position);
		this.field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(zoneSIGNI.isFlipped());
		setOnAnimationFinished(() -> field.getChildren().remove(node));
	}
	
	@Override
	public void play() {
		ripple = new Circle(0);
		
		// Transparent inner half and gold at the rim, so the filled circle reads as a ring.
		ripple.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
				new Stop(0.5, Color.TRANSPARENT),
				new Stop(1.0, Color.GOLD)));
		
		this.node.getChildren().add(ripple);
		// Offset 30 to the left for a LEFT cross and 30 to the right otherwise, and placed 2 units
		// lower in Z than the indicator.
		this.node.setTranslate(crossIndicator.getTransX() + (crossIndicator.getPosition() == FieldZoneCrossIndicator.CrossPosition.LEFT ? -30 : 30), crossIndicator.getTransY(), crossIndicator.getTransZ() - 2);
		this.field.getChildren().add(node);
		
		super.play();
	}
	
	@Override
	protected void interpolate(double frac) {
		// The ring grows to radius 300 while fading; at frac 0.5 its radius is 150 and its opacity
		// 0.5.
		ripple.setRadius(300 * frac);
		ripple.setOpacity(1 - frac);
	}
	
}
