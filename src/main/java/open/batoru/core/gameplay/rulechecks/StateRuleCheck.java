/*
 * Resolves an OK, BLOCK or IGNORE decision: the newest added handler that returns anything other
 * than IGNORE decides. Otherwise the default handler's state is used, which is OK unless another
 * default is given. Before each handler runs, the data is tagged with that handler's source
 * ability, and the data is then stored as the last checked data.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;

public class StateRuleCheck extends RuleCheck<RuleCheck.RuleCheckState, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<RuleCheck.RuleCheckState>, PlayerRuleCheckRegistry.PlayerRuleCheck<RuleCheck.RuleCheckState> {

	public StateRuleCheck(RuleCheckHandler<RuleCheckState, RuleCheckData> defaultRuleCheck) {
		super(defaultRuleCheck);
	}
	
	public StateRuleCheck() {
		super(d -> RuleCheckState.OK);
	}

	@Override
	public RuleCheckState check(CardRuleCheckData data) {
		return checkGeneric(data);
	}

	@Override
	public RuleCheckState check(PlayerRuleCheckData data) {
		return checkGeneric(data);
	}

	private RuleCheckState checkGeneric(RuleCheckData data) {
		for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
			Ability sourceAbilityRC = getRuleCheckSourceAbility(i);
			// Set before the call so the handler can see which ability registered it.
			data.setSourceAbilityRC(sourceAbilityRC);

			RuleCheckState state = getRuleCheck(i).getResult(data);
			if (state != RuleCheckState.IGNORE) {
				// Stored on both return paths, so callers can inspect the data of the most recent
				// check.
				setLastRuleCheckData(data);
				return state;
			}
		}

		// When the default runs, sourceAbilityRC still holds the ability from index 1, or its
		// earlier value if no handler was added.
		setLastRuleCheckData(data);

		return getDefault().getResult(data);
	}
}
