/*
 * Signals that a card was placed, along with the card and ability responsible, with no cost
 * attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventPlace extends GameEvent{
	public EventPlace(CardIndex caller, CardIndex source, Ability sourceAbility) {
		super(GameConst.GameEventId.PLACE, caller, source, sourceAbility, null);
	}
}
