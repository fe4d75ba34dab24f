/*
 * Signals that an ability was activated, using the ability's own card as both caller and source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventActivateAbility extends GameEvent{
	public EventActivateAbility(Ability ability) {
		// The ability must not be null, since its source card is read before the event exists.
		super(GameConst.GameEventId.ABILITY, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
	}
}
