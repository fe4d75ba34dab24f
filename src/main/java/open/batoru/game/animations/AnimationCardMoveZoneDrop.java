/*
 * Drops a card from one zone onto the top of another. Play resolves the start zone from the card's
 * owner if none was given, takes the card out of that zone, and places it over the end zone's next
 * card slot, raised above it. Each frame then advances both zones' rearrange animations together
 * with the card's descent. When the animation finishes, the card's location is updated and stats
 * are reset unless both zones are SIGNI zones. The card is then added to the end zone's list and
 * the zone is updated.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.game.Zone;
import open.batoru.game.Zone.OnRearrangeAnimationInterpolateHandler.RearrangeType;
import open.batoru.game.Zone.ZonePosition;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationCardMoveZoneDrop extends TrackableAnimation {
	private final Card3D card3D;
	private Zone zoneStart;
	private final Zone zoneEnd;
	
	/**
	 * Resting z of the end zone's next card slot, captured in play; interpolate lowers the card
	 * from startZ minus DROP_HEIGHT back to this value.
	 */
	private double startZ;
	
	private static final int DURATION = 500;
	private static final double DROP_HEIGHT = 160.0;
	
	public AnimationCardMoveZoneDrop(Card3D card3D, Zone zoneEnd) {
		this(card3D, null, zoneEnd);
	}
	
	public AnimationCardMoveZoneDrop(Card3D card3D, Zone zoneStart, Zone zoneEnd) {
		this.setCycleDuration(DURATION);
		this.setInterpolator(Interpolator.EASE_OUT);
		
		this.card3D = card3D;
		this.zoneStart = zoneStart;
		this.zoneEnd = zoneEnd;
		
		this.setOnAnimationFinished(this::onAnimationFinished);
	}
	
	@Override
	public void play() {
		// Start zone is not provided by the constructor
		if (this.zoneStart == null)
			this.zoneStart = this.card3D.getOwnerZone();
		
		// Manually set up the card data structure
		this.zoneStart.removeCardFromZoneList(this.card3D);
		// The card leaves the start list here but joins the end list only in onAnimationFinished,
		// so for the whole drop it is in neither zone's list.
		this.zoneStart.updateZone(RearrangeType.CARD_REMOVED);
		
		final Vector3D originEnd = this.zoneEnd.getNextCardOrigin();
		this.startZ = originEnd.getZ();
		this.card3D.setTranslate(originEnd);
		this.card3D.setTransZ(this.startZ - DROP_HEIGHT);
		this.card3D.setRotate(this.zoneEnd.getNextCardRotation());
		// The index is taken from the count before the card is added, so it names the slot the
		// card will fill at the top.
		this.zoneEnd.prepareNextModifiedIndex(this.zoneEnd.getTotalCards());
		
		this.card3D.showBack();
		this.card3D.showFace();
		
		// Both zones rearrange their remaining cards while the card drops
		this.zoneStart.prepareRearrangeAnimation(RearrangeType.CARD_REMOVED, ZonePosition.TOP);
		this.zoneEnd.prepareRearrangeAnimation(RearrangeType.CARD_ADDED, ZonePosition.TOP);
		
		// Clear texture layers unless the card moves between SIGNI zones
		if (! CardLocation.isSIGNI(zoneStart.getZoneLocation())
				|| ! CardLocation.isSIGNI(zoneEnd.getZoneLocation())) {
			this.card3D.getCardMeshFace().clearTextureLayers();
			this.card3D.getCardMeshBack().clearTextureLayers();
		}
		
		super.play();
	}
	
	@Override
	protected void interpolate(double frac) {
		this.zoneStart.interpolateRearrangeAnimation(frac);
		this.zoneEnd.interpolateRearrangeAnimation(frac);
		
		// With startZ 0 the card sits at z -160 at frac 0, -80 at frac 0.5 and 0 at frac 1,
		// landing exactly on the slot.
		this.card3D.setTransZ(this.startZ - DROP_HEIGHT * (1.0 - frac));
	}
	
	private void onAnimationFinished() {
		this.card3D.getCardIndex().setLocation(this.zoneEnd.getZoneLocation());
		this.card3D.getCardIndex().resetOverrideLocation();
		
		// Reset the card stats (not when moving between SIGNI zones)
		if (this.card3D.getCardIndex().getIndexedInstance() != null
				&& (! CardLocation.isSIGNI(zoneStart.getZoneLocation())
						|| ! CardLocation.isSIGNI(zoneEnd.getZoneLocation()))) {
			this.card3D.getCardIndex().getIndexedInstance().resetStats();
		}
		
		// Manually set up the card data structure
		this.zoneStart.setOnRearrangeAnimationInterpolate(null);
		this.zoneEnd.setOnRearrangeAnimationInterpolate(null);
		this.zoneEnd.addCardToZoneList(this.card3D, ZonePosition.TOP);
		this.zoneEnd.updateZone(RearrangeType.CARD_ADDED);
	}
}
