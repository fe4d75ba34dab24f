/*
 * Adds a value to a card's modifiable variable for as long as a chrono record lasts. Dispatch
 * first checks that the card may be affected, then adds the value and refreshes the card preview.
 * It then hands the record to the current game's chrono scheduler; the record's expiry callback
 * removes that same value again.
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

public class ActionGainValue <T, V, M extends ModifiableVariable<T,V,M>> extends GameAction<T> {
	
	private final CardIndex cardIndex;
	private final ModifiableVariable<T,V,M> mod;
	private final T addValue;
	private final ChronoRecordScheduler.ChronoRecord record;
	
	public ActionGainValue(
			CardIndex cardIndex,
			ModifiableVariable<T,V,M> mod,
			T addValue,
			ChronoRecordScheduler.ChronoRecord record) {
		this.cardIndex = cardIndex;
		this.mod = mod;
		this.addValue = addValue;
		this.record = record;
	}

	@Override
	protected void dispatch() {
		// With no index, no indexed instance, or a BLOCK from the card's CAN_BE_AFFECTED check,
		// the action completes without changing anything.
		if (cardIndex == null
				|| cardIndex.getIndexedInstance() == null
				|| cardIndex.getIndexedInstance().getRCRegistry().
					getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
					.check(cardIndex, this)
				== RuleCheck.RuleCheckState.BLOCK) {
			setAsCompleted();
			return;
		}
		
		this.mod.setSourceAbility(getSourceAbility());
		// The reference that comes back is kept so that the callbacks below remove or re-add
		// exactly this addition and leave other values on the variable alone.
		ModifiableVariable.ModifiableValueReference <T> ref = this.mod.addValue(this.addValue);
		UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
		
		record.assignOwner(getSourceAbility().getAbilityOwner());
		record.setOnChronoRecordExpired(() -> this.mod.removeValue(ref));
		Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		// This callback is registered after the record is scheduled and adds the same reference
		// back whenever the record is added.
		record.setOnChronoRecordAdded(() -> this.mod.addValue(ref));
		setAsCompleted();
	}

}
