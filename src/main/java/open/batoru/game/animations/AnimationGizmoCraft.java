/*
 * Turns a crafting gizmo's gear two full revolutions while its percent value counts from 0 to 100,
 * over a caller-given duration with ease-out; for example, at frac 0.25 the gear is at 180 degrees
 * and the value reads 25.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.GizmoCraft;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationGizmoCraft extends TrackableAnimation {

	private final GizmoCraft gizmo;
	
	public AnimationGizmoCraft(GizmoCraft gizmo, double duration) {
		setCycleDuration(duration);
		setInterpolator(Interpolator.EASE_OUT);
		
		this.gizmo = gizmo;
	}
	
	@Override
	protected void interpolate(double frac) {
		gizmo.setGearRotate(frac * 720d);
		gizmo.setPercentValue(frac * 100);
	}

}
