/*
 * Signals a life burst, with the ability's card used as both caller and source.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.LifeBurstAbility;

public final class EventLifeBurst extends GameEvent{
	public EventLifeBurst(LifeBurstAbility ability) {
		super(GameConst.GameEventId.LIFEBURST, ability.getSourceCardIndex(), ability.getSourceCardIndex(), ability, null);
	}
}
