/*
 * Signals that the calling card bloomed, with no source, ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventBloom extends GameEvent{
	public EventBloom(CardIndex caller) {
		super(GameConst.GameEventId.BLOOM, caller, null, null, null);
	}
}
