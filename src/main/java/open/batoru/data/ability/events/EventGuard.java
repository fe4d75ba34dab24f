/*
 * Signals a guard made by a card against the attacking LRIG card.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventGuard extends GameEvent{
	public EventGuard(CardIndex cardIndexGuard, CardIndex cardIndexAttackingLRIG) {
		// The guarding card is the caller and the attacking LRIG is the source, with no ability or
		// cost.
		super(GameConst.GameEventId.GUARD, cardIndexGuard, cardIndexAttackingLRIG, null, null);
	}
}
