package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.data.CardConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.textures.ColorTextureLayer;
import open.batoru.game.animations.tracker.TrackableAnimation;

/**
 * Moves a selected ener card by half its group's ener color size and shifts the whole group on the
 * other axis. Deselecting reverses this through a negative distance.
 */
public class AnimationEnerColorSelect extends TrackableAnimation {
	private static final int DURATION = 100;
	private static final double COLOR_BRIGHTNESS = 0.815;
	
	private final double startX;
	private final double groupStartY;
	private final double distance;
	private final Card3D card3D;
	private final EnerColor enerColor;
	private final boolean forward;
	
	/**
	 * An animation played when the ener color is selected or deselected.
	 * @param card3D		The ener card to play this animation
	 * @param enerColor	The ener color to play this animation
	 * @param forward	<code>true</code> if the ener is selected, or <code>false</code> if the selection is undone.
	 */
	public AnimationEnerColorSelect(Card3D card3D, EnerColor enerColor, boolean forward) {
		this.setStaticCycleDuration(DURATION);
		this.setInterpolator(Interpolator.EASE_OUT);
		
		// With a size of 40, selecting moves the card x by -20 and the group y by +20; deselecting
		// moves them by +20 and -20.
		this.distance = enerColor.getSourceEnerGroup().getEnerColorSize() / (forward ? 2 : -2);		// Negative when deselecting, to move back
		
		this.card3D = card3D;
		this.enerColor = enerColor;
		this.forward = forward;
		// Start positions are read at construction, so any move of the card or group before play
		// is undone on the first frame.
		this.startX = card3D.getTransX();
		this.groupStartY = enerColor.getSourceEnerGroup().getTransY();
	}
	
	@Override
	public void play() {
		// Add or remove the selection tint
		if (this.forward) {
			// The layer name "ener_tint" must match the one removed on deselect.
			this.card3D.getCardMeshFace().addTextureLayer(new ColorTextureLayer("ener_tint", CardConst.CardColor.utilCardColorToJavaFXColor(this.enerColor.getColor(), 1.0, COLOR_BRIGHTNESS)));
		} else {
			this.card3D.getCardMeshFace().removeTextureLayer("ener_tint");
		}
		
		super.play();
	}
	
	@Override
	protected void interpolate(double frac) {
		// Shift the card along x
		this.card3D.setTransX(this.startX - this.distance * frac);
		
		// Shift the whole ener group along y
		this.enerColor.getSourceEnerGroup().setTransY(this.groupStartY + this.distance * frac);
	}
}
