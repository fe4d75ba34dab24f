package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.parsers.LanguageParser;

/**
 * Стандартная способность «Декорация». Действие, не более одного раза за ход.
 * <p>
 * Игрок выбирает своего SIGNI класса «Кулинария», к которому можно прикрепить аксессуар, и может прикрепить к нему
 * аксессуаром SIGNI класса «Кулинария» из руки.
 */

public final class StockAbilityDecorate extends StockAbility
{
	public StockAbilityDecorate()
	{
		// The ener cost is built with amount 0.
		final ActionAbility ability = new ActionAbility(new EnerCost(Cost.color(CardConst.CardColor.BLUE, 0)), this::onActionEff);
		ability.setCondition(this::onActionEffCond);
		// Usable at most once per turn.
		ability.setUseLimit(AbilityConst.UseLimit.TURN, 1);
		setAbility(ability);
		
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_DECORATE"));
	}
	
	private AbilityCondition.ConditionState onActionEffCond()
	{
		// With no attachable COOKING SIGNI the condition returns WARN, not BAD.
		return new TargetFilter().own().SIGNI().withClass(CardConst.CardSIGNIClass.COOKING)
				.attachable(GameConst.CardUnderType.ATTACHED_ACCESSORY).getValidTargetsCount() > 0
						? AbilityCondition.ConditionState.OK
						: AbilityCondition.ConditionState.WARN;
	}
	
	private void onActionEff()
	{
		// Выбираем цель-SIGNI с классом Кулинария.
		final CardIndex source = getAbility().getSourceCardIndex();
		// Uses the same filter as the condition. The pick can still return null, which is checked
		// below.
		final CardIndex target = source.getIndexedInstance().playerTargetCard(new TargetFilter(TargetFilter.TargetHint.ATTACH)
				.own().SIGNI().withClass(CardConst.CardSIGNIClass.COOKING).attachable(GameConst.CardUnderType.ATTACHED_ACCESSORY)).get();
		if( target != null )
		{
			// Выбираем из руки SIGNI класса Кулинария для прикрепления (выбор необязателен).
			final CardIndex cardIndex = source.getIndexedInstance().playerTargetCard(0, 1, new TargetFilter(TargetFilter.TargetHint.ATTACH)
					.own().SIGNI().withClass(CardConst.CardSIGNIClass.COOKING).fromHand()).get();
			source.getIndexedInstance().attach(target, cardIndex, GameConst.CardUnderType.ATTACHED_ACCESSORY);
		}
	}
}
