/*
 * Nudges each descended circle of a Resona gizmo by a small random angle, with neighbouring
 * circles turning in opposite directions. Play recomputes the duration, delay and angles every
 * time it is called, so one instance can be replayed. Interpolate then turns only the circles
 * counted at that moment.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.UtilRandom;
import open.batoru.game._3d.GizmoResona;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationGizmoResonaCircleRotate extends TrackableAnimation {
	
	private final GizmoResona gizmo;
	
	private int cacheNumDescended;
	
	private final double[] listAnglesStart, listAnglesDiff;
	
	private static final int DURATION = 280;
	private static final double DURATION_FINAL_ACCEL = 150d;
	
	private static final int ANGLE_DIFF_MIN = 10;
	private static final int ANGLE_DIFF_MAX = 30;
	
	public AnimationGizmoResonaCircleRotate(GizmoResona gizmo) {
		this.gizmo = gizmo;
		
		setInterpolator(Interpolator.LINEAR);
		
		this.listAnglesStart = new double[gizmo.getCirclesCount()];
		this.listAnglesDiff = new double[gizmo.getCirclesCount()];
	}
	
	@Override
	public void play() {
		// Each descended circle shortens the cycle by 150 divided by the circle count; with 5
		// circles and 2 descended, that is 280 - 30 * 2 = 220. The delay is then set to that same
		// cycle duration.
		setStaticCycleDuration(DURATION - DURATION_FINAL_ACCEL / gizmo.getCirclesCount() * gizmo.getDescendedCirclesCount());
		setDelay(getCycleDuration());
		
		// One overall direction is picked per play from a random value compared against 5.
		int sign = UtilRandom.get_z(10) < 5 ? 1 : -1;
		
		// Cached so interpolate keeps looping over the same circles even if the gizmo's descended
		// count changes mid-play.
		this.cacheNumDescended = gizmo.getDescendedCirclesCount();
		for (int i = 0; i < cacheNumDescended; i++) {
			listAnglesStart[i] = gizmo.getCircle(i).getRotateZ();
			// Even indices turn in the chosen direction and odd indices turn against it.
			listAnglesDiff[i] = UtilRandom.get(ANGLE_DIFF_MIN, ANGLE_DIFF_MAX) * sign * ((i % 2 == 0) ? 1 : -1);
		}
		
		super.play();
	}

	@Override
	protected void interpolate(double frac) {
		for (int i = 0; i < cacheNumDescended; i++) {
			gizmo.getCircle(i).setRotateZ(listAnglesStart[i] + listAnglesDiff[i] * frac);
		}
	}

}
