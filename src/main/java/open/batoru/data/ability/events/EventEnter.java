/*
 * Signals that a card entered play, along with the card and ability that caused it, with no cost
 * attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventEnter extends GameEvent{
	public EventEnter(CardIndex caller, CardIndex source, Ability sourceAbility) {
		super(GameConst.GameEventId.ENTER, caller, source, sourceAbility, null);
	}
}
