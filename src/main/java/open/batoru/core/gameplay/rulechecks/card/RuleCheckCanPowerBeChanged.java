/*
 * Power change check whose default handler allows every change. getDataAddValue reads the amount
 * from generic data slot 0.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanPowerBeChanged extends StateRuleCheck {

    public RuleCheckCanPowerBeChanged() {
        super(data -> RuleCheck.RuleCheckState.OK);
    }

    public static double getDataAddValue(RuleCheckData data) {
        // Casting Object to double unboxes a Double, so a value boxed as any other type, such as
        // Integer, throws a ClassCastException.
        return (double) data.getGenericData(0);
    }

}
