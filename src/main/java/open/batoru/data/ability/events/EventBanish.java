/*
 * Signals that a card was banished, along with the card, ability and cost that caused it.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventBanish extends GameEvent{
	public EventBanish(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
		super(GameConst.GameEventId.BANISH, caller, source, sourceAbility, sourceCost);
	}
}
