/*
 * Plugs a rule-check handler into the card's rule check of the configured type while the modifier
 * is enabled, and removes that same handler on disable.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

/**
 * Модификатор добавляет свой обработчик в RuleCheck заданного типа у карты на время своего действия
 * и убирает его при отключении.
 */

public class RuleCheckModifier<T, V extends CardRuleCheckData> extends ConstantModifier
{
	private final CardRuleCheckRegistry.CardRuleCheckType ruleCheckType;
	private RuleCheck.RuleCheckHandler<T, V> modHandler;
	
	public RuleCheckModifier(final CardRuleCheckRegistry.CardRuleCheckType ruleCheckType, final RuleCheck.RuleCheckHandler<T, V> modHandler)
	{
		this.ruleCheckType = ruleCheckType;
		this.modHandler = modHandler;
		
		// Raises priority by one step, where TransformModifier raises it by two.
		increasePriority();
		ignoreUnaffected();
	}
	
	public CardRuleCheckRegistry.CardRuleCheckType getRuleCheckType() { return ruleCheckType; }
	
	@SuppressWarnings("unchecked")
	@Override
	void internalEnable(final CardIndex cardIndex)
	{
		// The cast is unchecked, so the handler's type parameters must match those of the rule
		// check the registry returns for ruleCheckType.
		final RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(ruleCheckType);
		// Registers the source ability together with the handler.
		ruleCheck.addRuleCheck(modHandler, getSourceAbility());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	void internalDisable(final CardIndex cardIndex)
	{
		final RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(ruleCheckType);
		// Removes the same handler instance that enable added; it stays fixed until dispose.
		ruleCheck.removeRuleCheck(modHandler);
	}
	
	@Override
	public void dispose()
	{
		modHandler = null;
		
		super.dispose();
	}
}
