/*
 * Constant modifier that grants a card an ability produced by a handler and later takes it away.
 * Enabling attaches and initialises the ability and logs the gain. If the card's rule check blocks
 * attachment, the ability is then withdrawn; otherwise it is recorded per card, activated, and the
 * effect processor is notified. Disabling removes the recorded ability, schedules its final
 * clearing after constant updates, and logs the loss.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionNoSource;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.game.overlay.log.events.LogEventAbility;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AbilityGainModifier extends ConstantModifier
{
	private SampleAbilityHandler handlerSample;
	
	private final Map<CardIndex, Ability> gainedAbilities = new HashMap<>();
	private LogEvent logEventAbilityGain;
	
	public AbilityGainModifier(SampleAbilityHandler handlerSample)
	{
		this.handlerSample = handlerSample;
	}
	
	public AbilityGainModifier(AbilityConditionWithSource condition, SampleAbilityHandler handlerSample)
	{
		super(condition);
		this.handlerSample = handlerSample;
	}
	
	public AbilityGainModifier(AbilityConditionNoSource condition, SampleAbilityHandler handlerSample)
	{
		super(condition);
		this.handlerSample = handlerSample;
	}
	
	@Override
	void internalEnable(CardIndex cardIndex)
	{
		final Ability ability = handlerSample.getAbility(cardIndex);
		
		// A handler may return null; nothing is then granted or recorded, and a later disable does
		// nothing for this card.
		if (ability == null) return;
		
		ability.setSourceAttachAbility(getSourceAbility());
		ability.onAbilityInit();
		
		final EventAbilityGain event = new EventAbilityGain(cardIndex, ability, getSourceAbility());
		logEventAbilityGain = new LogEventAbility(event, true);
		
		// Push log
		FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventAbilityGain));
		
		// The gain is logged before this check, so a blocked ability has its log entry disabled
		// rather than never pushed, and it is not recorded.
		if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_ATTACHED).check(cardIndex, ability) == RuleCheck.RuleCheckState.BLOCK)
		{
			cardIndex.getIndexedInstance().removeAbility(ability);
			
			// Cancel log
			FX.run(() -> logEventAbilityGain.disable());
			
			return;
		}
		
		gainedAbilities.put(cardIndex, ability);
		
		// A constant ability is applied by updating it; any other kind runs its enabled handler
		// for this card.
		if (ability instanceof ConstantAbility constAbility)
			constAbility.update();
		else
			ability.callOnAbilityEnabledHandler(cardIndex);
		
		Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(), event);
		
		FX.run(() -> {
			// The preview is refreshed only when it is showing this same card index.
			if (UI.getTabGame().getFieldSceneOverlay().getCardPreview().getLastCardIndex() == cardIndex)
				UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
		});
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		final Ability ability = gainedAbilities.get(cardIndex);
		
		if (ability == null) return;
		
		cardIndex.getIndexedInstance().removeAbilitySafe(ability);
		
		// The ability is removed at once, but it is cleared only after constant updates finish,
		// and only if the card still has an instance.
		Game.getCurrentGame().getGameRules().getEffectProcessor().addConstantUpdatePostProcessingJob(() -> {
			if (cardIndex.getIndexedInstance() != null)
				cardIndex.getIndexedInstance().clearAbilitySafe(ability);
		});
		
		FX.run(() -> {
			// Push log
			final LogEventAbility	logEventAbilityLost = new	LogEventAbility(	new EventAbilityGain(cardIndex, ability, getSourceAbility()), false);
										UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(	logEventAbilityLost);
		});
		
		gainedAbilities.remove(cardIndex);
	}
	
	@Override
	public void dispose()
	{
		gainedAbilities.clear();
		handlerSample = null;
		logEventAbilityGain = null;
		
		super.dispose();
	}
	
	@FunctionalInterface
	public static interface SampleAbilityHandler
	{
		Ability getAbility(CardIndex cardIndex);
	}
}
