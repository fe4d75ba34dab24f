/*
 * Constant modifier that changes the costs of those abilities on a card that a matcher picks. It
 * caches each card's ability count on enable and asks for an update when that count changes, so
 * newly gained or lost abilities are re-evaluated.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public class AbilityCostModifier extends ConstantModifier
{
	private SampleAbilityCostHandler handlerSample;
	private CostModifier modifier;
	private final Map<CardIndex, Integer> cacheOldAbilitiesNum = new HashMap<>();
	
	public AbilityCostModifier(SampleAbilityCostHandler handlerSample, CostModifier modifier)
	{
		this.handlerSample = handlerSample;
		this.modifier = modifier;
	}
	
	@Override
	public boolean shouldForceUpdate(CardIndex cardIndex)
	{
		// A card with no cached count is compared against 0, so it forces an update whenever it
		// has any ability.
		return cardIndex.getIndexedInstance().getAbilityList().size() != cacheOldAbilitiesNum.getOrDefault(cardIndex, 0);
	}
	
	@Override
	void internalEnable(CardIndex cardIndex)
	{
		cacheOldAbilitiesNum.put(cardIndex, cardIndex.getIndexedInstance().getAbilityList().size());
		
		cardIndex.getIndexedInstance().getAbilityList().stream().filter(handlerSample::matches).forEach(ability -> {
			modifier.modify(ability.getCostLists(), ability.getSourceCardIndex(), ability);
		});
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		cacheOldAbilitiesNum.remove(cardIndex);
		
		cardIndex.getIndexedInstance().getAbilityList().stream().filter(handlerSample::matches).forEach(ability -> {
			// Restores costs only for abilities that match at this moment; the cached count is
			// dropped, so the card reads as uncached afterwards.
			modifier.restore(ability.getCostLists());
		});
	}
	
	@Override
	public void dispose()
	{
		handlerSample = null;
		modifier.dispose();
		modifier = null;
		cacheOldAbilitiesNum.clear();
		
		super.dispose();
	}
	
	@FunctionalInterface
	public static interface SampleAbilityCostHandler
	{
		boolean matches(Ability ability);
	}
}
