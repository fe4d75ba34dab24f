/*
 * An action ability, usable once per turn, with an energy cost of zero red, that makes the source
 * LRIG ride a chosen own riding-machine SIGNI. Its condition is BAD while the LRIG is in drive,
 * WARN when no such SIGNI is outside drive, and OK otherwise.
 */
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

public final class StockAbilityRide extends StockAbility {
	public StockAbilityRide() {
		ActionAbility ability = new ActionAbility(new EnerCost(Cost.color(CardConst.CardColor.RED, 0)), this::onActionEff);
		ability.setCondition(this::onActionEffCond);
		ability.setUseLimit(AbilityConst.UseLimit.TURN, 1);

		setAbility(ability);
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_RIDE"));
	}

	private AbilityCondition.ConditionState onActionEffCond() {
		// A LRIG already flagged IN_DRIVE returns BAD before the SIGNI are counted.
		if (getAbility().getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE))
			return AbilityCondition.ConditionState.BAD;
		// Counts own riding-machine SIGNI that are not in drive. With none, the result is WARN
		// rather than BAD.
		return (new TargetFilter().own().SIGNI().withClass(CardConst.CardSIGNIClass.RIDING_MACHINE).not(new TargetFilter().drive()).getValidTargetsCount() > 0)?
				AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.WARN;
	}

	private void onActionEff() {
		CardIndex cardIndexLRIG = getAbility().getSourceCardIndex();
		CardIndex target = cardIndexLRIG.getIndexedInstance().playerTargetCard(new TargetFilter(TargetFilter.TargetHint.RIDE).own().SIGNI().withClass(CardConst.CardSIGNIClass.RIDING_MACHINE)).get();

		// The LRIG rides the card taken from the player's pick.
		cardIndexLRIG.getIndexedInstance().ride(target);
	}
}
