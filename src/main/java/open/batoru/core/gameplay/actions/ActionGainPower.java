/*
 * Adds a power change to a SIGNI card for a set duration and reports it through an
 * EventPowerChanged. The modification is tied to a chrono record that removes it when the record
 * expires. When the new power is 0 or below and this is the last action of an at-once group,
 * completion waits for a short pause. A zero value, a card that is not a SIGNI or has no instance,
 * or a BLOCK from either rule check completes the action with no result.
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
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.game.animations.AnimationWait;
import open.batoru.game.overlay.log.events.LogEventPowerChanged;

public class ActionGainPower extends GameAction<CardIndex>
{
	private final CardIndex cardIndex;
	private final double addValue;
	private final ChronoDuration chronoDuration;

	public ActionGainPower(CardIndex cardIndex, double addValue, ChronoDuration chronoDuration)
	{
		this.cardIndex = cardIndex;
		this.addValue = addValue;
		this.chronoDuration = chronoDuration;
	}

	@Override
	protected void dispatch()
	{
		if(this.addValue != 0 && GameConst.CardLocation.isSIGNI(this.cardIndex.getLocation()) && this.cardIndex.getIndexedInstance() != null &&
				this.cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.cardIndex, this) != RuleCheck.RuleCheckState.BLOCK &&
				this.cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_POWER_BE_CHANGED).check(
				this.cardIndex, this, this.addValue) != RuleCheck.RuleCheckState.BLOCK)
		{
			ModifiableDouble power = this.cardIndex.getIndexedInstance().getPower();
			double oldValue = power.getValue();
			// The source ability is set on the power before addValue, so the added modification is
			// linked to that ability.
			power.setSourceAbility(this.getSourceAbility());
			ModifiableVariable.ModifiableValueReference<Double> addValueReference = power.addValue(this.addValue);

			this.getDataTable().add(this.cardIndex);
			if(this.getSourceCost() != null) this.getSourceCost().addPaidData(new AbilityCost.EmptyPayable());

			EventPowerChanged event = new EventPowerChanged(this.cardIndex, this.getSourceAbility(), this.getSourceCost(), power.getValue(),
					addValueReference.value());
			event.setAtOnce(this);
			this.setLogEvent(new LogEventPowerChanged(event, oldValue));
			// Abilities are processed only when the power before the change was above 0. For
			// example, 3000 plus -5000 gives -2000 and still triggers, but a card already at 0
			// does not.
			if(oldValue > 0) Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);

			ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(this.cardIndex, this.chronoDuration);
			record.assignOwner(this.getSourceAbility().getAbilityOwner());
			// The returned reference identifies this one modification, so expiry removes it and
			// re-adding the record restores it, leaving other power changes untouched.
			record.setOnChronoRecordExpired(() -> power.removeValue(addValueReference));

			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
			record.setOnChronoRecordAdded(() -> power.addValue(addValueReference));

			//Short pause before completing when the new power is 0 or below
			if(!(event.getNewValue() > 0) && this.isLastAtOnce())
			{
				AnimationWait aniWait = new AnimationWait(200);
				aniWait.setOnAnimationFinished(this::setAsCompleted);
				aniWait.play();
			}
			else this.setAsCompleted();
		}
		else this.setAsCompleted();
	}
}
