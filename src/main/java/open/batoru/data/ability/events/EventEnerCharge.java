/*
 * Signals an ener charge of a card along with its source card and ability, with no cost attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventEnerCharge extends GameEvent{
	public EventEnerCharge(CardIndex caller, CardIndex source, Ability sourceAbility) {
		super(GameConst.GameEventId.ENER_CHARGE, caller, source, sourceAbility, null);
	}
}
