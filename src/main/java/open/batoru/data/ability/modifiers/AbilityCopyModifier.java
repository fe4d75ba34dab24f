/*
 * Constant modifier that gives a card copies of abilities found on other cards. shouldForceUpdate
 * rebuilds the set of matching abilities from the filter's cards and reports whether it changed.
 * internalEnable copies any ability not yet copied onto the target card, and internalDisable
 * removes the copies and logs their loss. The map from original to copy keeps each original copied
 * at most once while enabled.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.events.LogEventAbility;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AbilityCopyModifier extends ConstantModifier
{
	private TargetFilter filter;
	private AbilityFunctionalConditionalHandler handler;
	/**
	 * validAbilities is rebuilt on every check; previousAbilities keeps the last differing set,
	 * against which changes are detected.
	 */
	private final Set<Ability> previousAbilities, validAbilities;
	private final Map<Ability, Ability> copiedAbilities;
	
	public AbilityCopyModifier(TargetFilter filter, AbilityFunctionalConditionalHandler handler)
	{
		this.previousAbilities = new LinkedHashSet<>();
		this.validAbilities = new LinkedHashSet<>();
		this.copiedAbilities = new HashMap<>();
		
		this.filter = filter;
		this.handler = handler;
	}
	
	@Override
	public boolean shouldForceUpdate(CardIndex cardIndex)
	{
		final DataTable<CardIndex> data = filter.getExportedData(true);
		
		validAbilities.clear();
		
		for (int i = 0;i < data.size();++i)
		{
			final CardIndex source = data.get(i);
			
			for (Ability ability : source.getIndexedInstance().getAbilityList())
			{
				if (handler.handle(ability))
					validAbilities.add(ability);
			}
		}
		
		// Set equality ignores order, so the same abilities found in another order do not force an
		// update.
		if (!previousAbilities.equals(validAbilities))
		{
			previousAbilities.clear();
			previousAbilities.addAll(validAbilities);
			
			return true;
		}
	
		return false;
	}

	@Override
	void internalEnable(CardIndex cardIndex)
	{
		// Iterates a snapshot so that changes to validAbilities while copying do not disturb the
		// loop; a null copy is not recorded, so it is tried again on the next enable.
		for (Ability ability : List.copyOf(validAbilities))
		{
			if (!copiedAbilities.containsKey(ability))
			{
				final Ability abilityCopy = cardIndex.getIndexedInstance().copyAbility(ability);
				
				if (abilityCopy != null)
					copiedAbilities.put(ability, abilityCopy);
			}
		}
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		if (!copiedAbilities.isEmpty())
		{
			for (Ability abilityCopy : copiedAbilities.values())
			{
				cardIndex.getIndexedInstance().removeAbilitySafe(abilityCopy);
				
				FX.run(() -> {
					final LogEventAbility	logEventAbilityLost = new	LogEventAbility(	new EventAbilityGain(cardIndex, abilityCopy, getSourceAbility()), false);
												UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(	logEventAbilityLost);
				});
			}
			
			// Once constant updates finish, the card's abilities are cleared only if the card
			// still has an instance; the map is then emptied so a later enable copies afresh.
			Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
				if (cardIndex.getIndexedInstance() != null)
					cardIndex.getIndexedInstance().clearAllAbilitiesSafe();
			});
			
			copiedAbilities.clear();
		}
	}
	
	@Override
	public void dispose()
	{
		filter = null;
		handler = null;
		previousAbilities.clear();
		validAbilities.clear();
		copiedAbilities.clear();
		
		super.dispose();
	}
}
