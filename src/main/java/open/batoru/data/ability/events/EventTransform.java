/*
 * Signals that a card transformed due to an ability, and reads the source card from that ability.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventTransform extends GameEvent
{
	public EventTransform(CardIndex caller, Ability sourceAbility) {
		// sourceAbility must not be null, because its source card is read here.
		super(GameConst.GameEventId.TRANSFORM, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);
	}
}
