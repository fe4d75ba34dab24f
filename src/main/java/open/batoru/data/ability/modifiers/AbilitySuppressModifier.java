/*
 * Constant modifier that suppresses those of a card's abilities that a handler chooses: constant
 * effects are muted, other abilities cancelled, and disable reverses exactly the ones it changed.
 * Construction raises priority twice and calls ignoreUnaffected.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.ConstantEffect;

public class AbilitySuppressModifier extends ConstantModifier
{
	private final AbilityFunctionalConditionalHandler handlerAbility;
	
	private final Map<CardIndex, List<Ability>> mapSuppressedAbilities = new HashMap<>();
	
	public AbilitySuppressModifier(AbilityFunctionalConditionalHandler handlerAbility)
	{
		this.handlerAbility = handlerAbility;
		
		increasePriority();
		increasePriority();
		ignoreUnaffected();
	}
	
	@Override
	public boolean shouldForceUpdate(CardIndex cardIndex)
	{
		return cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch(this::shouldSuppressAbility);
	}
	
	@Override
	void internalEnable(CardIndex cardIndex)
	{
		for (Ability ability : cardIndex.getIndexedInstance().getAbilityList())
		{
			if (!shouldSuppressAbility(ability)) continue;
			
			mapSuppressedAbilities.computeIfAbsent(cardIndex, c -> new ArrayList<>()).add(ability);
			
			if (ability instanceof ConstantEffect)
				ability.mute();
			else
				ability.cancel();
		}
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		// Each recorded ability is restored the same way it was suppressed, and returning null
		// drops the card's entry.
		mapSuppressedAbilities.computeIfPresent(cardIndex, (c, listSuppressedAbilities) -> {
			for (Ability ability : listSuppressedAbilities)
			{
				if (ability instanceof ConstantEffect)
					ability.unmute();
				else
					ability.removeCancel();
			}
			
			return null;
		});	
	}
	
	private boolean shouldSuppressAbility(Ability ability)
	{
		// The state checked depends on the kind of ability: a constant effect counts as suppressed
		// when muted, any other ability when cancelled, so already-suppressed abilities are
		// skipped.
		return handlerAbility.handle(ability) && (ability instanceof ConstantEffect ? !ability.isMuted() : !ability.isCancelled());
	}
	
	@Override
	public void dispose()
	{
		mapSuppressedAbilities.clear();
		
		super.dispose();
	}
}
