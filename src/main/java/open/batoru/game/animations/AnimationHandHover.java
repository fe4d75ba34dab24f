package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.util.Duration;

import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;

/**
 * Moves the given card closer/further away to the given hand in 3D space parallel to its facing.
 * 
 * In other words, moves a card in a player's hand closer to, or further away from the player based
 * on their viewpoint.
 */
public class AnimationHandHover extends Transition {

	private final double startZ, startY;
	private final double diffZ, diffY;
	
	private final Card3D card3D;
	
	private static final int DURATION = 100;
	private static final int DISTANCE = 40;
	
	public AnimationHandHover(Group3D nodeHand, Card3D card3D, boolean forward) {
		setCycleDuration(Duration.millis(DURATION));
		setInterpolator(Interpolator.EASE_OUT);
		
		// Backing off targets the hand's own position.
		int moveDistance = forward ? DISTANCE : 0;
		
		this.card3D = card3D;
		this.startZ = card3D.getTransZ();
		this.startY = card3D.getTransY();
		
		// Offsets along the card's tilt. At rotateX 30, moving forward ends 20 below the hand's Z
		// and about 34.6 below its Y.
		double angle = Math.toRadians(card3D.getRotateX());
		double endZ = nodeHand.getTransZ() - moveDistance * Math.sin(angle);
		double endY = nodeHand.getTransY() - moveDistance * Math.cos(angle);
		
		// Starts from the card's current position, so reversing a hover midway does not jump.
		this.diffZ = endZ - startZ;
		this.diffY = endY - startY;
	}
	
	@Override
	protected void interpolate(double frac) {
		card3D.setTransZ(startZ + diffZ * frac);
		card3D.setTransY(startY + diffY * frac);
	}
	
}
