/*
 * Records an ARTS use as a game event; the source card is taken from the ability, and stays null
 * when no ability is given.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public final class EventUseARTS extends GameEvent
{
	public EventUseARTS(CardIndex caller, Ability sourceAbility)
	{
		super(GameConst.GameEventId.USE_ARTS, caller, sourceAbility == null ? null : sourceAbility.getSourceCardIndex(), sourceAbility, null);		
	}
}
