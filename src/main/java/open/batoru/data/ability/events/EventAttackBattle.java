/*
 * Signals a battle between the attacking card and the opposing card, which is passed as the
 * source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventAttackBattle extends GameEvent{
	public EventAttackBattle(CardIndex caller, CardIndex cardIndexOP) {
		super(GameConst.GameEventId.ATTACK_BATTLE, caller, cardIndexOP, null, null);
	}
}
