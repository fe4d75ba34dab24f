/*
 * Rotates a card in place around z. It either turns the card back upright or turns it sideways, or
 * it turns it to a given angle. In the up/down case the constructor picks the target angle from
 * the card's crossed flags and the cross indicators of the neighbouring SIGNI zones. When turning
 * upright, it also moves any HEAVEN indicators on those neighbours to DOWNED. Interpolate only
 * applies the precomputed start and change.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.UtilRandom;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardStateFlag;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZoneCrossIndicator;
import open.batoru.game.FieldZoneCrossIndicator.CrossPosition;
import open.batoru.game.FieldZoneCrossIndicator.CrossState;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardRotate extends TrackableAnimation {
	private final Card3D card3D;
	
	private final double startZ;
	/**
	 * Signed change in degrees from the current rotation to the target, so interpolate needs no
	 * target field.
	 */
	private final double diffZ;
	
	private static final int DURATION = 500;
	
	public AnimationCardRotate(Card3D card3D, boolean isUpped) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.EASE_BOTH);
		
		this.card3D = card3D;
		
		final CardIndex cardIndex = card3D.getCardIndex();
		
		this.startZ = card3D.getRotateZ();
		
		final boolean isCrossedLeft = cardIndex.getIndexedInstance().isState(CardStateFlag.CROSSED_LEFT);
		final boolean isCrossedRight = cardIndex.getIndexedInstance().isState(CardStateFlag.CROSSED_RIGHT);
		
		// Indicator changes happen in the constructor, so building the animation alters the
		// neighbours even before play.
		if (isUpped) {
			this.diffZ = -startZ;		// Rotate back to upright
			
			// Mark heaven cross indicators of the neighbouring zones as downed
			if (isCrossedLeft) {
				// SIGNI on the left
				final ZoneSIGNI zoneSIGNIOther = (ZoneSIGNI) FieldData.getZoneByLocation(
						cardIndex.getIndexedInstance().getCurrentOwner(),
						CardLocation.getLeftSIGNILocation(cardIndex.getLocation()));
				// Cross indicator on the other side
				final FieldZoneCrossIndicator crossIndicator = zoneSIGNIOther.getZoneCrossIndicator(CrossPosition.RIGHT);
				
				// Only an indicator in HEAVEN becomes DOWNED; indicators in any other state stay
				// as they are.
				if (crossIndicator.getState() == CrossState.HEAVEN) {
					crossIndicator.setState(CrossState.DOWNED);
				}
			}
			if (isCrossedRight) {
				// SIGNI on the right
				final ZoneSIGNI zoneSIGNIOther = (ZoneSIGNI) FieldData.getZoneByLocation(
						cardIndex.getIndexedInstance().getCurrentOwner(),
						CardLocation.getRightSIGNILocation(cardIndex.getLocation()));
				// Cross indicator on the other side
				final FieldZoneCrossIndicator crossIndicator = zoneSIGNIOther.getZoneCrossIndicator(CrossPosition.LEFT);
				
				if (crossIndicator.getState() == CrossState.HEAVEN) {
					crossIndicator.setState(CrossState.DOWNED);
				}
			}
		} else {
			// Turning to +90 is the default, used when the card is not crossed or is crossed only
			// on the right.
			int angle = 90;
			
			if (isCrossedLeft && isCrossedRight) {
				// Both sides are crossed; check the cross indicators of both neighbours
				final ZoneSIGNI zoneSIGNILeft = (ZoneSIGNI) FieldData.getZoneByLocation(
						cardIndex.getIndexedInstance().getCurrentOwner(),
						CardLocation.getLeftSIGNILocation(cardIndex.getLocation()));
				final CrossState crossStateLeft = zoneSIGNILeft.getZoneCrossIndicator(CrossPosition.RIGHT).getState();
				final ZoneSIGNI zoneSIGNIRight = (ZoneSIGNI) FieldData.getZoneByLocation(
						cardIndex.getIndexedInstance().getCurrentOwner(),
						CardLocation.getRightSIGNILocation(cardIndex.getLocation()));
				final CrossState crossStateRight = zoneSIGNIRight.getZoneCrossIndicator(CrossPosition.LEFT).getState();
				
				// With both sides crossed, +90 is kept unless the left neighbour's indicator is
				// DOWNED. If both are DOWNED, the direction depends on whether
				// UtilRandom.get_z(10) is below 5.
				if (crossStateLeft == CrossState.DOWNED && crossStateRight == CrossState.DOWNED) {
					// Both downed; choose the direction randomly
					angle = UtilRandom.get_z(10) < 5 ? 90 : -90;
				} else if (crossStateLeft == CrossState.DOWNED) {
					angle = -90;
				}
			} else if (isCrossedLeft) {
				// Crossed on the left only; rotate the other way
				angle = -90;
			}
			
			// Example: startZ 0 and angle -90 give diffZ -90, so rotateZ is -45 at frac 0.5.
			this.diffZ = angle - startZ;
		}
	}
	
	/**
	 * Rotates to an explicit angle with no flag or indicator checks; angle 0 from startZ 90 gives
	 * diffZ -90.
	 */
	public AnimationCardRotate(Card3D card3D, int angle) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.EASE_BOTH);
		
		this.card3D = card3D;
		
		this.startZ = card3D.getRotateZ();
		
		this.diffZ = angle - startZ;
	}
	
	@Override
	protected void interpolate(double frac) {
		// Rotation is linear in frac from startZ to startZ plus diffZ; the EASE_BOTH interpolator
		// set above shapes the timing.
		this.card3D.setRotateZ(this.startZ + this.diffZ * frac);
	}
}
