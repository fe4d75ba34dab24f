/*
 * Signals that a card grew, along with the card and ability responsible, with no cost attached.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventGrow extends GameEvent{
	public EventGrow(
			CardIndex caller,
			CardIndex source,
			Ability sourceAbility) {
		super(GameConst.GameEventId.GROW,
				caller,
				source,
				sourceAbility, null);
	}
}
