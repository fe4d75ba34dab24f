/*
 * Replaces a BANISH of an opponent's card with a trash action through a constant ACTION_OVERRIDE
 * rule check. The override applies only when the banish did not come from an ability and the
 * banished card is neither a craft nor a RESONA. The override uses SOURCE scope and the
 * PRESERVE_SOURCES flag. A texture layer marks the card while the ability is enabled.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityShoot extends StockAbility {
	public StockAbilityShoot() {
		// Banished opponent cards are trashed instead
		ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE,
												  (data) -> new OverrideAction(GameConst.GameEventId.BANISH,
												  OverrideAction.OverrideScope.SOURCE, OverrideActionList.OverrideFlag.PRESERVE_SOURCES, this::onConstEffModOverrideCond, this::onConstEffModOverrideHandler)));
		setAbility(ability);
		setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SHOOT"));

		ability.setOnAbilityEnabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.SHOOT)));
		ability.setOnAbilityDisabled((cardIndex) -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SHOOT.alias));
	}

	private boolean onConstEffModOverrideCond(CardIndex cardIndex, GameEvent event, Ability sourceAbilityRC) {
		// All four tests must pass: no source ability on the event, a caller not owned by this
		// ability's card owner, no IS_CRAFT state, and a type other than RESONA. A banish of an
		// opponent's craft card fails the third test and is left unchanged.
		return event.getSourceAbility() == null && !sourceAbilityRC.getSourceCardIndex().getIndexedInstance().isOwnCard(event.getCallerCardIndex()) &&
			   !event.getCaller().isState(GameConst.CardStateFlag.IS_CRAFT) && event.getCaller().getCardReference().getType() != CardConst.CardType.RESONA;
	}

	private void onConstEffModOverrideHandler(OverrideActionList list, Ability sourceAbilityRC) {
		// The trash action targets the event's caller, which is the card being banished.
		list.addAction(new ActionTrash(list.getSourceEvent().getCallerCardIndex()));
	}
}
