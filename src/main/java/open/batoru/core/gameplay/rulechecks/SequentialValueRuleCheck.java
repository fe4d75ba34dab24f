/*
 * Returns the first non-null value from the added handlers in registration order. The default
 * handler always yields null, so the result is null when no added handler produces a value.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class SequentialValueRuleCheck<T> extends RuleCheck<T, RuleCheckData>
		implements CardRuleCheckRegistry.CardRuleCheck<T>, PlayerRuleCheckRegistry.PlayerRuleCheck<T> {

	public SequentialValueRuleCheck() {
		super(d -> null);
	}

	@Override
	public T check(CardRuleCheckData data) {
		return checkGenericData(data);
	}

	@Override
	public T check(PlayerRuleCheckData data) {
		return checkGenericData(data);
	}

	private T checkGenericData(RuleCheckData data) {		
		// Walks oldest first, unlike the state and zone checks, so the earliest registered handler
		// takes priority.
		for (int i = 1; i < getRuleChecksNum(); i++) {
			T result = getRuleCheck(i).getResult(data);
			if (result != null)
				return result;
		}
		
		return getDefault().getResult(data);
	}
}
