package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.util.Duration;

import open.batoru.game.overlay.OverlayGameSidePanel;

/** Opens or closes the overlay game side panel. */
public class AnimationOverlayGameSidePanelToggle extends Transition {

	private final OverlayGameSidePanel panel;
	
	private final double start, diff;
	
	private static final int DURATION = 250;
	
	/** The amount in pixels the side menu will be translated if closed. */
	public static final int TRANSLATE_CLOSED = 375;
	
	/** The amount in pixels the side menu will be translated if open. */
	public static final int TRANSLATE_OPEN = -75;
	
	public AnimationOverlayGameSidePanelToggle(OverlayGameSidePanel panel, boolean isEnabled) {
		setCycleDuration(Duration.millis(DURATION));
		setInterpolator(Interpolator.EASE_BOTH);
		
		this.panel = panel;
		
		// Starts from the current offset, so toggling mid-slide continues from there. For example,
		// opening from 150 gives a diff of -225.
		this.start = panel.getTranslateX();
		// Both targets are absolute offsets, so repeated toggles in one direction do not drift.
		this.diff = (isEnabled ? TRANSLATE_OPEN : TRANSLATE_CLOSED) - start;
	}
	
	@Override
	protected void interpolate(double frac) {
		this.panel.setTranslateX(start + diff * frac);
	}

}
