/*
 * Sets a SIGNI's base power for the given duration. Cards not in a SIGNI location, and cards that
 * block being affected by this action, are left unchanged. The new base value is pushed as a
 * reference, power-changed abilities run, and a chrono record removes that same reference on
 * expiry. The record puts the reference back when it is added again. A source ability is required,
 * since its owner becomes the record's owner.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;

public class ActionSetBasePower extends GameAction<CardIndex>
{
	private final CardIndex cardIndex;
	private final double newValue;
	private final ChronoDuration chronoDuration;
	
	public ActionSetBasePower(CardIndex cardIndex, double newValue, ChronoDuration chronoDuration)
	{
		this.cardIndex = cardIndex;
		this.newValue = newValue;
		this.chronoDuration = chronoDuration;
	}

	@Override
	protected void dispatch()
	{
		if (cardIndex == null || cardIndex.getIndexedInstance() == null
				|| !GameConst.CardLocation.isSIGNI(cardIndex.getLocation())
				|| cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
						.check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)
		{
			setAsCompleted();
			return;
		}

		ModifiableDouble power = cardIndex.getIndexedInstance().getPower();
		power.setSourceAbility(getSourceAbility());
		// The returned reference identifies this entry, so expiry removes only this base value and
		// leaves other base values in place.
		ModifiableVariable.ModifiableValueReference<Double> valueReference = power.setBaseValue(newValue);
		
		// The event carries the power after the new base value is applied.
		EventPowerChanged event = new EventPowerChanged(cardIndex, getSourceAbility(), getSourceCost(), power.getValue(), 0d);
		event.setAtOnce(this);
		Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
		
		ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(cardIndex, chronoDuration);
		record.assignOwner(getSourceAbility().getAbilityOwner());
		record.setOnChronoRecordExpired(() ->
		{
			power.removeBaseValue(valueReference);
		});
		Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		// This callback is attached after scheduling and re-applies the stored reference instead
		// of creating a new entry.
		record.setOnChronoRecordAdded(() ->
		{
			power.setBaseValue(valueReference);
		});
		
		setAsCompleted();	
	}
}
