/*
 * Freezes a card that has an instance and is not already frozen, unless a source ability is
 * blocked by the card's CAN_BE_AFFECTED check. On success the card is recorded as the result and
 * an EventFreeze is passed to ability processing before the FROZEN flag is added. In every other
 * case the action completes with no result.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventFreeze;

public class ActionFreeze extends GameAction<CardIndex>
{
	private final CardIndex cardIndex;

	public ActionFreeze(CardIndex cardIndex)
	{
		this.cardIndex = cardIndex;
	}

	@Override
	protected void dispatch()
	{
		if(this.cardIndex != null && this.cardIndex.getIndexedInstance() != null && !this.cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.FROZEN) &&
				(this.getSourceAbility() == null || this.cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.cardIndex, this) != RuleCheck.RuleCheckState.BLOCK))
		{
			this.getDataTable().add(this.cardIndex);

			EventFreeze event = new EventFreeze(this.cardIndex, this.getSourceAbility());
			event.setAtOnce(this);

			// processAbilities is called without waiting, and FROZEN is added only after that
			// call.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
			this.cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.FROZEN);
			this.setAsCompleted();
		}
		else this.setAsCompleted();
	}
}
