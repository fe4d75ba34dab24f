/*
 * Rule check input that adds the card being checked to the shared source data. The constructors
 * differ in where the source details come from: passed directly, copied from a game action, or
 * left null.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public class CardRuleCheckData extends RuleCheckData {
	private CardIndex cardIndex;
	
	public CardRuleCheckData(CardIndex cardIndex) {
		super(null, null, null, null);
		
		this.cardIndex = cardIndex;
	}
	
	public CardRuleCheckData(CardIndex cardIndex, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, Object... data) {
		super(source, sourceAbility, sourceCost, null, data);
		
		this.cardIndex = cardIndex;
	}
	
	public CardRuleCheckData(CardIndex cardIndex, GameAction<?> action, Object... data) {
		// Source card, ability and cost are read from the action, so the action must not be null
		// here.
		super(action.getSourceCardIndex(), action.getSourceAbility(), action.getSourceCost(), action, data);		
		
		this.cardIndex = cardIndex;
	}
	
	public CardRuleCheckData(GameAction<?> action) {
		// With this constructor cardIndex stays null, and no generic values are passed, so the
		// data array is empty.
		super(null, null, null, action);
	}

	public CardIndex getCardIndex() {
		return cardIndex;
	}
}
