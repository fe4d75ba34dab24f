/*
 * Captures a circle's Z position and Z rotation when constructed. Each frame it moves the circle
 * along Z while turning it half a revolution. When finished it marks the circle as descended,
 * whichever direction was asked for.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.GizmoResona;
import open.batoru.game.animations.tracker.TrackableAnimation;

/** Translates and rotates a zone circle in and out of position on 3D Resona Gizmo. */
public class AnimationGizmoResonaCircleMove extends TrackableAnimation {

	private final GizmoResona.GizmoResonaCircle circle;
	
	private static final int DURATION = 1000;
	private final double startZ, diffZ;
	private final double startAngleZ;
	
	public AnimationGizmoResonaCircleMove(GizmoResona.GizmoResonaCircle circle, boolean descend) {
		this.circle = circle;
		
		setCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_OUT);
		
		this.startZ = circle.getTransZ();
		// When descending the difference equals startZ, so the circle ends at Z 0. Otherwise it
		// ends at -2000; for example, startZ 500 gives a difference of 2500 and an end of 500 -
		// 2500 = -2000.
		this.diffZ = startZ + (descend ? 0 : 2000);
		
		this.startAngleZ = circle.getRotateZ();
		
		setOnAnimationFinished(circle::markAsDescended);
	}
	
	@Override
	protected void interpolate(double frac) {
		this.circle.setTransZ(startZ - diffZ * frac);
		this.circle.setRotateZ(startAngleZ + 180d * frac);
	}
	
}
