/*
 * Records a spell use as a game event; the source card comes from the spell's ability, or is null
 * when no ability is passed.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

/**
 * Game event: A spell is used.
 *
 */
public final class EventUseSpell extends GameEvent
{
	public EventUseSpell(CardIndex caller, Ability sourceAbility)
	{
		super(GameConst.GameEventId.USE_SPELL, caller, sourceAbility == null ? null : sourceAbility.getSourceCardIndex(), sourceAbility, null);		
	}
}
