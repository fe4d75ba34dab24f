/*
 * Spins every circle of a Resona gizmo to a stop over 500 ms with ease-in, using start angles
 * captured at construction. Even-indexed and odd-indexed circles spin in opposite directions.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.GizmoResona;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationGizmoResonaCircleRotateStop extends TrackableAnimation {
	
	private final GizmoResona gizmo;
	private final double[] listAnglesStart, listAnglesDiff;
	
	private static final int DURATION = 500;
	private static final int TURNS = 2;
	
	public AnimationGizmoResonaCircleRotateStop(GizmoResona gizmo) {
		this.gizmo = gizmo;
		
		setStaticCycleDuration(DURATION);
		setInterpolator(Interpolator.EASE_IN);
		
		this.listAnglesStart = new double[gizmo.getCirclesCount()];
		this.listAnglesDiff = new double[gizmo.getCirclesCount()];
		for (int i = 0; i < gizmo.getCirclesCount(); i++) {
			listAnglesStart[i] = gizmo.getCircle(i).getRotateZ();
			// Java's % keeps the sign of the dividend. Even, start 100: (100 - 720) % 360 = -260,
			// so the circle ends at 100 + 260 = 360. Odd, start 100: 820 % 360 = 100, so it ends
			// at 0.
			listAnglesDiff[i] = (listAnglesStart[i] + ((i % 2 == 0) ? -360 : 360) * TURNS) % 360d;
		}
	}

	@Override
	protected void interpolate(double frac) {
		for (int i = 0; i < gizmo.getCirclesCount(); i++) {
			gizmo.getCircle(i).setRotateZ(listAnglesStart[i] - listAnglesDiff[i] * frac);
		}
	}

}
