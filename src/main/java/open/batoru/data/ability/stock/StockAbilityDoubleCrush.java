/*
 * Gives its source card the double-crush attack modifier through a constant ability. When the
 * source sits in a LRIG location at init, it also adds a matching texture layer to the card face
 * while the ability is enabled and removes it when disabled.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityDoubleCrush extends StockAbility {
	public StockAbilityDoubleCrush() {
		ConstantAbility ability = new ConstantAbility(new AttackModifier(GameConst.AttackModifierFlag.DOUBLE_CRUSH));

		setAbility(ability);
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_DOUBLECRUSH"));

		// The location is read once at init, so only LRIG sources get the enable and disable
		// hooks. Any other source keeps the modifier but never shows the texture.
		ability.setOnAbilityInit(() -> {
				if (!GameConst.CardLocation.isLRIG(ability.getSourceCardIndex().getLocation()))
					return;

				ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DOUBLECRUSH)));
				ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.DOUBLECRUSH.alias));
		});
	}
}
