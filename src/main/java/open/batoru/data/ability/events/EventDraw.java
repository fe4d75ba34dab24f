/*
 * Signals a card draw along with the card and ability responsible, with no cost attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventDraw extends GameEvent{
	public EventDraw(CardIndex caller,
			CardIndex source,
			Ability sourceAbility) {
		super(GameConst.GameEventId.DRAW, caller, source, sourceAbility, null);
	}
}
