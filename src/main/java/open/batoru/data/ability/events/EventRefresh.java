/*
 * Signals a refresh for the player with the given role, with no source, ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;

public final class EventRefresh extends PlayerGameEvent{
	public EventRefresh(Game.GamePlayerRole rolePlayer) {
		super(GameConst.GameEventId.REFRESH, rolePlayer, null, null, null);
	}
}
