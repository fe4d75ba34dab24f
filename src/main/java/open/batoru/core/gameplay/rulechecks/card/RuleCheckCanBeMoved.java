/*
 * Move check whose default handler allows every move. getDataTargetLocation reads the destination
 * from generic data slot 0, which must hold a CardLocation, or the cast fails.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanBeMoved extends StateRuleCheck {

    public RuleCheckCanBeMoved() {
        super(data -> RuleCheck.RuleCheckState.OK);
    }

    public static GameConst.CardLocation getDataTargetLocation(RuleCheckData data) {
        return (GameConst.CardLocation) data.getGenericData(0);
    }
}
