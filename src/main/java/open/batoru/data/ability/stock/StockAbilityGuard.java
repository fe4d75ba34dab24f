/*
 * Gives its source card the CAN_GUARD state flag through a constant ability that is active only
 * while the card is in the hand. The localized guard text is wrapped in the #G @[ ]@ description
 * form.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.StateFlagModifier;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityGuard extends StockAbility {
	public StockAbilityGuard() {
		ConstantAbility ability = new ConstantAbility(new StateFlagModifier(GameConst.CardStateFlag.CAN_GUARD));
		ability.setActiveLocation(GameConst.CardLocation.HAND);

		setAbility(ability);
		setAbilityDescription("#G @[" + LanguageParser.getString("CARD_TEXT_GUARD") + "]@");
	}
}
