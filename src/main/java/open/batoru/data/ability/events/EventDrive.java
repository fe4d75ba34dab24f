/*
 * Signals a drive by the calling card, with no source, ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventDrive extends GameEvent{
	public EventDrive(CardIndex caller) {
		super(GameConst.GameEventId.DRIVE, caller, null, null, null);
	}
}
