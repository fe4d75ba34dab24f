/*
 * Signals a rise by a card onto a source card, with no ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventRise extends GameEvent{
	public EventRise(CardIndex caller, CardIndex source) {
		super(GameConst.GameEventId.RISE, caller, source, null, null);
	}
}
