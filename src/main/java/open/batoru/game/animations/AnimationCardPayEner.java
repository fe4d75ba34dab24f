/*
 * Slides the cards paid as ener to the left by DISTANCE. Paid cards still on the field in the ENER
 * location move from a shared start x, and substitute cards move from x 0. Play captures the start
 * x before the frames run.
 */
package open.batoru.game.animations;

import java.util.List;

import javafx.animation.Interpolator;

import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.actions.ActionEnerPay.PaidEnerData;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardPayEner extends TrackableAnimation {
	private final List<PaidEnerData> paidEnerData;
	private final List<Card3DSubstitute> listEnerSubstitutes;
	
	/**
	 * X position taken from one ENER-located paid card in play; every ENER card is moved from this
	 * same value, and it stays 0.0 if none is found.
	 */
	private double startX;
	
	private static final int DURATION = 500;
	private static final int DISTANCE = 1300;
	
	public AnimationCardPayEner(
			List<PaidEnerData> paidEnerData,
			List<Card3DSubstitute> listEnerSubstitutes) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.LINEAR);
		
		this.paidEnerData = paidEnerData;
		this.listEnerSubstitutes = listEnerSubstitutes;
	}
	
	@Override
	public void play() {
		this.paidEnerData.stream()
				.filter(enerData -> enerData.cardIndexSnapshot().getLocation() == CardLocation.ENER)
				.findAny().ifPresent(enerData ->
						this.startX = enerData.cardIndexSnapshot().getSourceCardIndex().getSourceCard3D().getTransX());
		
		super.play();
	}
	
	@Override
	protected void interpolate(double frac) {
		// Ener cards on the field slide left off the screen
		for (final PaidEnerData enerData : this.paidEnerData) {
			// Paid cards whose snapshot is in another location are not moved.
			if (enerData.cardIndexSnapshot().getLocation() != CardLocation.ENER)
				continue;
			
			enerData.cardIndexSnapshot().getSourceCardIndex().getSourceCard3D().setTransX(
					this.startX - DISTANCE * frac);
		}
		
		// Substitute 3D cards slide left off the screen as well
		if (this.listEnerSubstitutes != null) {
			for (final Card3D card3D : this.listEnerSubstitutes) {
				// Substitutes start from x 0 whatever their current x, reaching -1300 at frac 1.
				card3D.setTransX(-DISTANCE * frac);
			}
		}
	}
}
