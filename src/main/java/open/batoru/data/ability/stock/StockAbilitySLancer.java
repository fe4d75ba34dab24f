/*
 * Fires on BANISH events, reusing Lancer's trigger. When the source card itself caused the banish
 * without an ability, it crushes the opponent's life cloth if any is left and otherwise damages
 * the opponent. Lancer yields to an active SLancer on the same card, so only this effect runs
 * there. A texture layer marks the card while the ability is enabled.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.CardAbilities;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilitySLancer extends StockAbility {
	public StockAbilitySLancer() {
		StockAbilityLancer.LancerAbility ability = new StockAbilityLancer.LancerAbility(this::onLancerEffCond, this::onLancerEff);
		setAbility(ability);
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SLANCER"));

		ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SLANCER)));
		ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SLANCER.alias));
	}

	private AbilityCondition.ConditionState onLancerEffCond() {
		// Either failure ends the check at once: the event came from another card, or it came from
		// an ability.
		if (EffectBucket.getLastEvent().getSourceCardIndex() != getAbility().getSourceCardIndex() || EffectBucket.getLastEvent().getSourceAbility() != null)
			return AbilityCondition.ConditionState.BAD;

		EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(getAbility());

		// Scans only the bucket entries not yet completed. A pending SLancer from the same source
		// card makes this one BAD.
		for (int i = sourceBucket.getCompletedEffectsNum(); i < sourceBucket.getAbilitiesNum(); i ++) {
			Ability ability = sourceBucket.getAbilityList().get(i);

			if (ability.getSourceStockAbility() instanceof StockAbilitySLancer && ability.getSourceCardIndex() == getAbility().getSourceCardIndex())
				return AbilityCondition.ConditionState.BAD;
		}

		return AbilityCondition.ConditionState.OK;
	}

	private void onLancerEff(CardIndex caller) {
		CardIndex cardIndexSource = getAbility().getSourceCardIndex();

		// With 1 life cloth left, the opponent is crushed; with 0, the opponent is damaged
		// instead.
		if (CardAbilities.getLifeClothCount(cardIndexSource.getIndexedInstance().getOpponent()) > 0)
			cardIndexSource.getIndexedInstance().crush(cardIndexSource.getIndexedInstance().getOpponent());
		else cardIndexSource.getIndexedInstance().damage(cardIndexSource.getIndexedInstance().getOpponent());
	}
}
