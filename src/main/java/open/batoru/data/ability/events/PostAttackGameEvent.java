package open.batoru.data.ability.events;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * Game events related to battle which have a period where
 * they are still a part of attacks but the attack ends right away.
 * In other words, delaying the invocation of attack aftermath.
 *
 */
public abstract class PostAttackGameEvent extends GameEvent
{
	private List<GameEventTrigger> postAttackTriggers;
	private boolean didAttackDealDamage;
	
	public PostAttackGameEvent(GameConst.GameEventId id, CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost cost)
	{
		super(id, caller, source, sourceAbility, cost);
	}
	
	public GameEventTrigger requestPostAttackTrigger()
	{
		// The trigger list is created on the first request.
		if (postAttackTriggers == null)
			postAttackTriggers = new ArrayList<>();
		
		final GameEventTrigger eventTrigger = new GameEventTrigger();
		postAttackTriggers.add(eventTrigger);
		
		return eventTrigger;
	}
	
	public boolean hasPostAttackTriggers()
	{
		return postAttackTriggers != null && !postAttackTriggers.isEmpty();
	}
	
	public void callPostAttackTriggers(boolean didAttackDealDamage)
	{
		// The damage flag is set before the triggers fire, so anything they run sees the new
		// value.
		this.didAttackDealDamage = didAttackDealDamage;
		
		if (postAttackTriggers != null)
		{
			postAttackTriggers.forEach(GameEventTrigger::trigger);
			// Triggers fire once, and a later call fires nothing until new ones are requested.
			postAttackTriggers.clear();
		}
	}
	
	public boolean didAttackDealDamage()
	{
		return didAttackDealDamage;
	}
}
