/*
 * Signals a beat on a card caused by an ability and its optional cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public class EventBeat extends GameEvent{
	public EventBeat(CardIndex caller, Ability sourceAbility, AbilityCost sourceCost) {
		// The source card comes from sourceAbility, so that ability must not be null.
		super(GameConst.GameEventId.BEAT, caller, sourceAbility.getSourceCardIndex(), sourceAbility, sourceCost);
	}
}
