/*
 * StateRuleCheck whose default result is BLOCK rather than OK, for deciding whether a phase is
 * skipped; the static helper casts generic argument 0 to the phase being checked.
 */
package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckMustSkipPhase extends StateRuleCheck {

    public RuleCheckMustSkipPhase() {
        super(data -> RuleCheck.RuleCheckState.BLOCK);
    }

    //valid for ruleCheckData
    public static GameConst.GamePhase getDataGamePhase(RuleCheckData data) {
        return (GameConst.GamePhase) data.getGenericData(0);
    }
}
