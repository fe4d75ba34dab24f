/*
 * Constant modifier that mutes those of a card's abilities that a handler chooses, and unmutes
 * exactly those on disable; its priority is raised once at construction.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;

public class AbilityMuteModifier extends ConstantModifier
{
	private final AbilityFunctionalConditionalHandler handlerAbility;
	
	private final Map<CardIndex, List<Ability>> mapMutedAbilities = new HashMap<>();
	
	public AbilityMuteModifier(AbilityFunctionalConditionalHandler handlerAbility)
	{
		this.handlerAbility = handlerAbility;
		
		increasePriority();
	}
	
	@Override
	public boolean shouldForceUpdate(CardIndex cardIndex)
	{
		// Forces an update while any matching ability is still unmuted, such as one gained since
		// the last enable.
		return cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch(this::shouldMuteAbility);
	}
	
	@Override
	void internalEnable(CardIndex cardIndex)
	{
		for (Ability ability : cardIndex.getIndexedInstance().getAbilityList())
		{
			// Already muted abilities are skipped and not recorded, so disabling does not unmute
			// abilities this modifier did not mute.
			if (!shouldMuteAbility(ability)) continue;
			
			mapMutedAbilities.computeIfAbsent(cardIndex, c -> new ArrayList<>()).add(ability);
			ability.mute();
		}
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		// Returning null removes the card's entry, so a second disable finds nothing and does
		// nothing.
		mapMutedAbilities.computeIfPresent(cardIndex, (c, listMutedAbilities) -> {
			for (Ability ability : listMutedAbilities)
				ability.unmute();
			
			return null;
		});	
	}
	
	private boolean shouldMuteAbility(Ability ability)
	{
		return handlerAbility.handle(ability) && !ability.isMuted();
	}
	
	@Override
	public void dispose()
	{
		mapMutedAbilities.clear();
		
		super.dispose();
	}
}
