/*
 * Records damage dealt to a player, identified by role, along with the card and ability that dealt
 * it.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventDamage extends PlayerGameEvent{
	public EventDamage(
			Game.GamePlayerRole rolePlayerDamaged,
			CardIndex source,
			Ability sourceAbility) {
		// No cost is attached to damage events.
		super(GameConst.GameEventId.DAMAGE, rolePlayerDamaged, 
				source, sourceAbility, null);
	}
}
