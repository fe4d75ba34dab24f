/*
 * Signals that a life burst ability was activated, with its card used as both caller and source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.LifeBurstAbility;

public final class EventActivateLifeBurst extends GameEvent{
	public EventActivateLifeBurst(LifeBurstAbility ability) {
		super(GameConst.GameEventId.ABILITY_LIFEBURST, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
	}
}
