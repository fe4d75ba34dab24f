/*
 * Grants its source card the triple-crush attack modifier through a constant ability with
 * localized text. Unlike double crush, it sets no init, enable or disable hooks and no texture
 * layer.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityTripleCrush extends StockAbility {
	public StockAbilityTripleCrush() {
		ConstantAbility ability = new ConstantAbility(new AttackModifier(GameConst.AttackModifierFlag.TRIPLE_CRUSH));
		setAbility(ability);
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_TRIPLECRUSH"));
	}
}
