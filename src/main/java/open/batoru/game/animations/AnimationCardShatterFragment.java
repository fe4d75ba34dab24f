package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardShatterFragment extends TrackableAnimation {
	private final Group3D fragment;
	
	private static final int DURATION = 500;
	
	private final double startZ;
	private final double diffZ;
	
	public AnimationCardShatterFragment(Group3D fragment, boolean isDisassemble, boolean isFaceUp) {
		// Non-disassemble plays twice as long
		this.setCycleDuration(DURATION * (isDisassemble ? 1 : 2));
		this.setInterpolator(Interpolator.LINEAR);
		
		this.fragment = fragment;
		
		// Non-disassemble starts from the distance and move towards the card
		if (! isDisassemble) {
			// The fragment's z is changed immediately, at construction, by 2000 further out.
			this.fragment.setTransZ(this.fragment.getTransZ() - 2000);
		}
		
		this.startZ = this.fragment.getTransZ();
		// Disassembling face-up fragments move by -2000 on z, all others by +2000
		final double endZ = this.startZ - 2000 * (isDisassemble && isFaceUp ? 1 : -1);
		
		// Starting from transZ 0: non-disassemble runs -2000 to 0 over 1000 ms, disassemble
		// face-up runs 0 to -2000, and face-down runs 0 to 2000.
		this.diffZ = endZ - this.startZ;
	}
	
	@Override
	protected void interpolate(double frac) {
		this.fragment.setTransZ(this.startZ + this.diffZ * frac);
	}
}
