/*
 * Decides by default whether a card may attack. Downed cards and cards with CANT_ATTACK are
 * blocked first. For LRIG type cards, those in drive are also blocked, and the rest may attack
 * only from the LRIG location or with ASSIST_ATTACK. Every other card passes.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.CardConst;

public final class RuleCheckCanAttack extends StateRuleCheck {

    private static final RuleCheck.RuleCheckHandler<RuleCheck.RuleCheckState, RuleCheckData> DEFAULT_HANDLER = data -> {
        CardIndex cardIndex = ((CardRuleCheckData) data).getCardIndex();

        if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) {
            return RuleCheck.RuleCheckState.BLOCK;
        }
        if (cardIndex.getIndexedInstance().hasAttackModifier(GameConst.AttackModifierFlag.CANT_ATTACK)) {
            return RuleCheck.RuleCheckState.BLOCK;
        }
        // Example: an LRIG outside the LRIG location, not in drive and without ASSIST_ATTACK, gets
        // BLOCK. A non-LRIG card that passes the first two checks reaches OK at the end.
        if (CardConst.CardType.isLRIG(cardIndex.getCardReference().getType())) {
            if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IN_DRIVE)) {
                return RuleCheck.RuleCheckState.BLOCK;
            }
            // Outside the LRIG zone an LRIG may only attack with the matching attack modifier
            return cardIndex.getLocation() == GameConst.CardLocation.LRIG || cardIndex.getIndexedInstance().hasAttackModifier(GameConst.AttackModifierFlag.ASSIST_ATTACK)
                   ? RuleCheck.RuleCheckState.OK : RuleCheck.RuleCheckState.BLOCK;
        }
        return RuleCheck.RuleCheckState.OK;
    };

    public RuleCheckCanAttack() {
        super(DEFAULT_HANDLER);
    }

}
