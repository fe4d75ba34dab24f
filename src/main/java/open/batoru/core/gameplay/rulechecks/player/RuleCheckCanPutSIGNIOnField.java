/*
 * StateRuleCheck defaulting to OK for putting a SIGNI onto the field; its static helper reads the
 * zone position, which callers must pass as generic argument 0.
 */
package open.batoru.core.gameplay.rulechecks.player;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanPutSIGNIOnField extends StateRuleCheck {

    public RuleCheckCanPutSIGNIOnField() {
        super(data -> RuleCheck.RuleCheckState.OK);
    }

    //valid for ruleCheckData
    public static GameConst.SIGNIZonePosition getDataZoneSIGNIPosition(RuleCheckData data) {
        return (GameConst.SIGNIZonePosition) data.getGenericData(0);
    }
}
