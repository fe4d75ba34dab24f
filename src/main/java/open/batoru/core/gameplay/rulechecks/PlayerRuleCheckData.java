/*
 * Rule check input that adds the role of the player being checked to the shared source data; no
 * source cost is ever set for it.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;

public class PlayerRuleCheckData extends RuleCheckData {
	private final Game.GamePlayerRole rolePlayer;
	
	public PlayerRuleCheckData(Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, Object... data) {
		// Passes a null action, so the recorded action class stays null for data built this way.
		this(rolePlayer, source, sourceAbility, null, data);
	}
	
	public PlayerRuleCheckData(Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, GameAction<?> sourceAction, Object... data) {
		super(source, sourceAbility, null, sourceAction, data);

		this.rolePlayer = rolePlayer;
	}

	public Game.GamePlayerRole getPlayerRole() {
		return rolePlayer;
	}
}
