/*
 * Decides whether a card can pay a color. The requested color is read from generic data slot 0.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.CardConst;

public final class RuleCheckCanPayColor extends StateRuleCheck {

    /**
     * A COLORLESS request always gives OK. Any other color gives BLOCK unless the card instance's
     * color matches it.
     */
    private static final RuleCheck.RuleCheckHandler<RuleCheck.RuleCheckState, RuleCheckData> DEFAULT_HANDLER = data ->
         getDataColor(data) != CardConst.CardColor.COLORLESS && !((CardRuleCheckData) data).getCardIndex().getIndexedInstance().getColor().matches(getDataColor(data))
         ? RuleCheck.RuleCheckState.BLOCK
         : RuleCheck.RuleCheckState.OK;

    public RuleCheckCanPayColor() {
        super(DEFAULT_HANDLER);
    }

    /**
     * Slot 0 must hold a CardColor, or the cast throws.
     */
    public static CardConst.CardColor getDataColor(RuleCheckData data) {
        return (CardConst.CardColor) data.getGenericData(0);
    }

}
