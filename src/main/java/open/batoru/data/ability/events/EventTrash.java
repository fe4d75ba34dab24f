/*
 * Signals that a card was trashed, with the card, ability and cost that caused it.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventTrash extends GameEvent{
	public EventTrash(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
		super(GameConst.GameEventId.TRASH, caller, source, sourceAbility, sourceCost);
	}
}
