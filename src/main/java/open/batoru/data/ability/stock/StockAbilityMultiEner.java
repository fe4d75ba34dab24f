/*
 * Lets its source card pay any color while it is in the energy zone: a constant rule-check
 * modifier answers OK to every CAN_PAY_COLOR check. At init, texture hooks are installed only if
 * the ability id is at or beyond the card's base ability count.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityMultiEner extends StockAbility {
    public StockAbilityMultiEner() {
        ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR, (data) -> RuleCheck.RuleCheckState.OK));
        ability.setActiveLocation(GameConst.CardLocation.ENER);

        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_MULTIENER"));

        ability.setOnAbilityInit(() -> {
                // Texture only for abilities gained beyond the card's base abilities
                if (ability.getAbilityId() < ability.getSourceCardIndex().getIndexedInstance().getTotalBaseAbilities())
                    return;

                ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.MULTIENER)));
                ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.MULTIENER.alias));
        });
	}
}
