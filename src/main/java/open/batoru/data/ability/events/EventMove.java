/*
 * Records a card move and tags the event as either MOVE or MOVE_UNDER. The short constructor works
 * out on its own whether the card sits under another card, and the static reader gives the stored
 * location to ability code.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventMove extends GameEvent{
	private final GameConst.CardLocation location;
	public EventMove(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, GameConst.CardLocation location) {
		// isUnder is true when the card is in a SIGNI or LRIG location but is not the top card of
		// its zone, for example an LRIG card with another card stacked on it. The zone is looked
		// up only in those locations, and caller must not be null.
		this(caller, source, sourceAbility, sourceCost, location,
				(GameConst.CardLocation.isSIGNI(caller.getLocation()) || GameConst.CardLocation.isLRIG(caller.getLocation())) &&
					caller.getZoneByLocation().getTopCard().getCardIndex() != caller
				);
	}
	
	public EventMove(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, GameConst.CardLocation location, boolean isUnder) {
		// The flag chooses only the event id; the stored location is the location argument, not
		// the caller's current location.
		super(!isUnder ? GameConst.GameEventId.MOVE : GameConst.GameEventId.MOVE_UNDER, caller, source, sourceAbility, sourceCost);
		this.location = location;
	}
	
	public GameConst.CardLocation getMoveLocation() {
		return location;
	}
	
	/**
	 * Call it only while an EventMove is being handled; any other current event type throws
	 * ClassCastException.
	 */
	public static GameConst.CardLocation getDataMoveLocation() {
		return ((EventMove)CardAbilities.getEvent()).getMoveLocation();
	}
}
