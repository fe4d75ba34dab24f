/*
 * Signals a heaven on the calling card, with no source, ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventHeaven extends GameEvent{
	public EventHeaven(CardIndex caller) {
		super(GameConst.GameEventId.HEAVEN, caller, null, null, null);
	}
}
