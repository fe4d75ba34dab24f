/*
 * Collects the override actions produced by every registered handler except the default, tags each
 * with the ability that registered it, and bundles them into one wrapper. The card and player
 * check methods and the two static helpers all go through checkGeneric. The helpers cast the
 * result back to the wrapper so callers can reach the list.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class ActionOverrideRuleCheck extends RuleCheck<OverrideAction, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<OverrideAction>, PlayerRuleCheckRegistry.PlayerRuleCheck<OverrideAction> {
	
	public ActionOverrideRuleCheck() {
		// The default handler returns null; checkGeneric starts at index 1, so it is never
		// consulted.
		super(d -> null);
	}

	@Override
	public OverrideAction check(CardRuleCheckData data) {
		return checkGeneric(data);
	}

	@Override
	public OverrideAction check(PlayerRuleCheckData data) {
		return checkGeneric(data);
	}

	private <T extends RuleCheckData> OverrideAction checkGeneric(T data) {
		List<OverrideAction> listOverrideActions = new ArrayList<>();
		
		// Walks from the most recently added handler down to index 1, so newer overrides come
		// first in the list; null results are dropped.
		for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
			OverrideAction override = getRuleCheck(i).getResult(data);
			if (override != null) {
				override.setSourceAbilityRC(getRuleCheckSourceAbility(i));
				listOverrideActions.add(override);
			}
		}
		
		// Always returns a wrapper, even with an empty list, which is what lets the static helpers
		// cast the result without a null check.
		return new OverrideActionListWrapper(listOverrideActions);
	}
	
	public static OverrideActionListWrapper getCardOverrideActions(ActionOverrideRuleCheck ruleCheck, GameAction<?> sourceAction) {
		return (OverrideActionListWrapper) ruleCheck.checkGeneric(new CardRuleCheckData(sourceAction));
	}
	
	public static OverrideActionListWrapper getPlayerOverrideActions(ActionOverrideRuleCheck ruleCheck, GameAction<?> sourceAction) {
		// Only the action is supplied; role, source card and ability stay null, so handlers
		// reached through this path cannot rely on them.
		return (OverrideActionListWrapper) ruleCheck.checkGeneric(new PlayerRuleCheckData(null, null, null, sourceAction));
	}
	
	public static class OverrideActionListWrapper extends OverrideAction {
		private final List<OverrideAction> overrideActions;
		
		public OverrideActionListWrapper(List<OverrideAction> overrideActions) {
			// A pure carrier: the superclass fields stay null or zero, and its only content is the
			// list of overrides.
			super(null, null, 0, null, null);
			
			this.overrideActions = overrideActions;
		}

		public List<OverrideAction> getOverrideActions() {
			return overrideActions;
		}
	}
}
