/*
 * Generic form of a timed base-value change for any modifiable variable of a card, with no
 * location limit, only the CAN_BE_AFFECTED check. The caller supplies the chrono record; this
 * action sets its owner to the source ability's owner and wires its expiry to remove the pushed
 * reference. The card preview is refreshed at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.ui.UI;

public class ActionSetBaseValue<T, V, M extends ModifiableVariable<T, V, M>> extends GameAction<T>
{
	private final CardIndex cardIndex;
	private final ModifiableVariable<T, V, M> mod;
	private final V newValue;
	/**
	 * Supplied by the caller, so the caller decides the duration; it must not be null.
	 */
	private final ChronoRecordScheduler.ChronoRecord record;
	
	public ActionSetBaseValue(CardIndex cardIndex, ModifiableVariable<T, V, M> mod, V newValue, 
			ChronoRecordScheduler.ChronoRecord record)
	{
		this.cardIndex = cardIndex;
		this.mod = mod;
		this.newValue = newValue;
		this.record = record;
	}

	@Override
	protected void dispatch()
	{
		if (cardIndex == null || cardIndex.getIndexedInstance() == null
				|| cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
						.check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)
		{
			setAsCompleted();
			return;
		}

		mod.setSourceAbility(getSourceAbility());
		ModifiableVariable.ModifiableValueReference<V> valueReference = mod.setBaseValue(newValue);
		UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
		
		record.assignOwner(getSourceAbility().getAbilityOwner());
		record.setOnChronoRecordExpired(() ->
		{
			mod.removeBaseValue(valueReference);
		});
		Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		// The same reference is pushed again when the record is re-added, keeping expiry removal
		// matched to it.
		record.setOnChronoRecordAdded(() ->
		{
			mod.setBaseValue(valueReference);
		});
		
		setAsCompleted();	
	}
}
