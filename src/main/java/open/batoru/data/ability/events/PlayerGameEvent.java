/*
 * Base for events tied to a player rather than a card: the caller is always null, and the player's
 * role is stored alongside the source, ability and cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public abstract class PlayerGameEvent extends GameEvent
{
	private final Game.GamePlayerRole rolePlayer;
	
	public PlayerGameEvent(GameConst.GameEventId id, Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, AbilityCost sourceCost)
	{
		super(id, null, source, sourceAbility, sourceCost);
		this.rolePlayer = rolePlayer;
	}
	
	public Game.GamePlayerRole getPlayer()
	{
		return rolePlayer;
	}
}
