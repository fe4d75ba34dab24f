/*
 * StateRuleCheck whose default result is OK, used when a card is about to move; the two static
 * helpers read the current and target locations back from the check data's generic arguments.
 */
package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanCardBeMoved extends StateRuleCheck {

    public RuleCheckCanCardBeMoved() {
        super(data -> RuleCheck.RuleCheckState.OK);
    }

    //valid for ruleCheckData
    public static GameConst.CardLocation getDataCurrentLocation(RuleCheckData data) {
        return (GameConst.CardLocation) data.getGenericData(0);
    }

    //valid for ruleCheckData
    public static GameConst.CardLocation getDataTargetLocation(RuleCheckData data) {
        return (GameConst.CardLocation) data.getGenericData(1);
    }
}
