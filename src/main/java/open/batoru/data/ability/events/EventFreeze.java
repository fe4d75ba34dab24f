package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

/** A {@code GameEvent} that is triggered when a {@code CardIndex} object is frozen */
public final class EventFreeze extends GameEvent{
	/**
	 * The source card comes from sourceAbility, so a freeze always needs a non-null ability.
	 */
	public EventFreeze(CardIndex caller, Ability sourceAbility) {
		super(GameConst.GameEventId.FREEZE, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);
	}
}
