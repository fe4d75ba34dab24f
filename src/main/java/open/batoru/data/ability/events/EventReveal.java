/*
 * Signals that a card was revealed, along with the card and ability responsible, with no cost
 * attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventReveal extends GameEvent{
	public EventReveal(
			CardIndex caller,
			CardIndex source,
			Ability sourceAbility) {
		super(GameConst.GameEventId.REVEAL, caller, source, sourceAbility, null);
	}
}
