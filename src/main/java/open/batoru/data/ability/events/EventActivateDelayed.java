/*
 * Signals a delayed ability firing, with the ability's card used as both caller and source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventActivateDelayed extends GameEvent{
	public EventActivateDelayed(Ability ability) {
		super(GameConst.GameEventId.ABILITY_DELAYED, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
	}
}
