/*
 * Moves each spin node of a spinner around a circle of radius 180, from its current angle to an
 * evenly spaced target angle, over 500 ms at constant speed. The constructor snapshots the start
 * angles and heights into arrays sized to the node list, so the list must keep that size while the
 * animation runs. Each frame, interpolate recomputes every node's position, height wobble and
 * rotation from its interpolated angle.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.FieldZoneSpinner;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Rearranges the nodes of a spinner to evenly spaced angles around its circle.
 */
public class AnimationSpinnerRearrange extends TrackableAnimation {
	
	private final FieldZoneSpinner spinner;
	private final double[] startAngle, diffAngle, startHeight;
	
	private static final int DURATION = 500;
	private static final int RADIUS = 180;
	private static final int HEIGHT_VARIANCE = 50;

	public AnimationSpinnerRearrange(FieldZoneSpinner spinner) {
		setStaticCycleDuration(DURATION);
		setInterpolator(Interpolator.LINEAR);
		
		this.spinner = spinner;
		
		this.startAngle = new double[spinner.getListSpinNodes().size()];
		this.diffAngle = new double[spinner.getListSpinNodes().size()];
		this.startHeight = new double[spinner.getListSpinNodes().size()];
		
		for (int i = 0; i < spinner.getListSpinNodes().size(); i++) {
			Group3D nodeSpin = spinner.getListSpinNodes().get(i);
			
			// Stored negated because interpolate writes the rotation back as -angle.
			this.startAngle[i] = -nodeSpin.getRotateY();
			this.startHeight[i] = nodeSpin.getTransZ();
			
			// Targets are evenly spaced; with 4 nodes they are 0, 90, 180 and 270 degrees.
			double endAngle = i * (360f / spinner.getListSpinNodes().size());
			this.diffAngle[i] = endAngle - startAngle[i];
		}
	}
	
	@Override
	protected void interpolate(double frac) {
		for (int i = 0; i < spinner.getListSpinNodes().size(); i++) {
			Group3D nodeSpin = spinner.getListSpinNodes().get(i);
			
			// The remainder keeps the angle strictly between -360 and 360 degrees.
			double angle = (startAngle[i] + diffAngle[i] * frac) % 360;
			double sin = Math.sin(Math.toRadians(angle));
			double cos = Math.cos(Math.toRadians(angle));
			
			nodeSpin.setTransX(sin * RADIUS);
			nodeSpin.setTransY(cos * RADIUS);
			// sin * cos peaks at ±0.5 at 45-degree points and is 0 at multiples of 90, so height
			// varies by up to ±25 around the start height.
			nodeSpin.setTransZ(startHeight[i] + HEIGHT_VARIANCE * (sin * cos));
			
			nodeSpin.setRotateY(-angle);
			nodeSpin.setRotateZ(-angle);
		}
	}

}
