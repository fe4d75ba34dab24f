/*
 * StateRuleCheck defaulting to OK for Energy payments; callers pass the cost string as generic
 * argument 0 and the picked cards as argument 1, and the static helpers cast them back.
 */
package open.batoru.core.gameplay.rulechecks.player;

import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanPayEner extends StateRuleCheck {

    public RuleCheckCanPayEner() {
        super(data -> RuleCheck.RuleCheckState.OK);
    }

    //valid for ruleCheckData
    public static String getDataCostString(RuleCheckData data) {
        return (String) data.getGenericData(0);
    }

    //valid for ruleCheckData
    public static List<CardIndex> getDataPickedCards(RuleCheckData data) {
        return (List<CardIndex>) data.getGenericData(1);
    }
}
