/*
 * Adds a power amount to each card it is enabled on, either a fixed number or a number a
 * DynamicValueHandler computes per card. Each card's contribution is kept as a value reference in
 * a map, so enabling again replaces that card's earlier contribution, and disabling or a blocked
 * check removes exactly that contribution. On each enable the resulting change to the card's power
 * is logged on the FX thread. It is then either undone when the CAN_POWER_BE_CHANGED rule check
 * blocks it or, in some cases, reported to the effect processor.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.game.overlay.log.events.LogEventPowerChanged;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class PowerModifier extends ConstantModifier
{
	/**
	 * Holds one added-value reference per card, so the same modifier can affect several cards and
	 * remove each contribution separately.
	 */
	private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Double>> mapValueReferences;
	
	/**
	 * Used only when handler is null.
	 */
	private double value;
	private DynamicValueHandler handler;
	
	/**
	 * Latest log entry; a blocked change disables it after it has been queued.
	 */
	private LogEvent logEventPowerChanged;
	
	/**
	 * Создает модификатор силы с постоянным значением.
	 */
	public PowerModifier(final double value)
	{
		mapValueReferences = new HashMap<>();
		
		this.value = value;
	}
	
	public PowerModifier(final DynamicValueHandler handler)
	{
		mapValueReferences = new HashMap<>();
		
		this.handler = handler;
	}
	
	@Override
	public boolean shouldForceUpdate(final CardIndex cardIndex)
	{
		// Compares against this modifier's last recorded value for the card if there is one,
		// otherwise against the card's current power. The result is true when the value would
		// change and the rule check does not block, or when it would not change and the check
		// blocks.
		final double oldValue = mapValueReferences.containsKey(cardIndex)
				? mapValueReferences.get(cardIndex).value()
				: cardIndex.getIndexedInstance().getPower().getValue();
		final double addValue = calculateNewPowerValue(cardIndex);
		final double newValue = cardIndex.getIndexedInstance().getPower().testAddedValue(addValue);
		return (newValue != oldValue) == (cardIndex.getIndexedInstance().getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED)
				.check(cardIndex, getSourceAbility(), addValue) != RuleCheck.RuleCheckState.BLOCK);
	}
	
	private double calculateNewPowerValue(final CardIndex cardIndex)
	{
		if( handler == null )
			return value;
		else
		{
			// Sets this ability and its card as the TargetFilter defaults before calling the
			// handler, so filters it evaluates resolve against them.
			TargetFilter.setDefaultSources(getSourceAbility().getSourceCardIndex(), getSourceAbility());
			return handler.getValue(cardIndex);
		}
	}
	
	@Override
	void internalEnable(final CardIndex cardIndex)
	{
		final double oldValue = cardIndex.getIndexedInstance().getPower().getValue();
		cardIndex.getIndexedInstance().getPower().setSourceAbility(getSourceAbility());
		// Removes this card's previous contribution before adding the new one, so enabling again
		// never stacks; the returned reference replaces the old map entry.
		mapValueReferences.compute(cardIndex, (cardIndexPower, valueReference) -> {
			cardIndex.getIndexedInstance().getPower().removeValue(valueReference);
			return cardIndex.getIndexedInstance().getPower().addValue(calculateNewPowerValue(cardIndex));
		});
		final double newValue = cardIndex.getIndexedInstance().getPower().getValue();
		
		// The delta is measured on the card's total power, not on the modifier's amount.
		// Re-enabling a +2000 modifier that is already applied gives old 7000 and new 7000, so the
		// delta is 0 and nothing is logged.
		final double addValue = newValue - oldValue;
		final EventPowerChanged event = new EventPowerChanged(cardIndex, getSourceAbility(), newValue, addValue);
		logEventPowerChanged = new LogEventPowerChanged(event, oldValue);
		if( addValue != 0 )
			FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventPowerChanged));
		// A blocked change is undone for this card and its queued log entry is disabled. Otherwise
		// the event reaches the effect processor only when the power before was above zero.
		if( cardIndex.getIndexedInstance().getRCRegistry()
				.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED)
				.check(cardIndex, getSourceAbility(), addValue) == RuleCheck.RuleCheckState.BLOCK )
		{
			clearValue(cardIndex);
			FX.run(() -> logEventPowerChanged.disable());
		}
		else if( oldValue > 0 )
			Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(), event);
	}
	
	@Override
	void internalDisable(final CardIndex cardIndex)
	{
		final double oldValue = cardIndex.getIndexedInstance().getPower().getValue();
		clearValue(cardIndex);
		final double newValue = cardIndex.getIndexedInstance().getPower().getValue();

		// Logs only when removing the contribution actually changed the power.
		if( cardIndex.getIndexedInstance() != null && oldValue != newValue )
		{
			logEventPowerChanged = new LogEventPowerChanged(new EventPowerChanged(cardIndex, getSourceAbility(), newValue, newValue - oldValue), oldValue);
			FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEventPowerChanged));
		}
	}
	
	private void clearValue(final CardIndex cardIndex)
	{
		mapValueReferences.computeIfPresent(cardIndex, (cardIndexPower, valueReference) -> {
			cardIndex.getIndexedInstance().getPower().removeValue(valueReference);
			return null;
		});
	}
	
	@Override
	public void dispose()
	{
		mapValueReferences.clear();
		handler = null;
		
		logEventPowerChanged = null;
		
		super.dispose();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@FunctionalInterface
	public interface DynamicValueHandler
	{
		/**
		 * Returns the power amount for the given card; it is called again on every enable and on
		 * every force-update check.
		 */
		double getValue(final CardIndex cardIndex);
	}
}
