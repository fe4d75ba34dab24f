/*
 * Adds an under-type indicator to a field stack zone. If the zone already shows that under type,
 * the action completes with an empty data table. Otherwise it records true and adds the indicator,
 * so the data tells callers whether anything was attached.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldStackZone;

public class ActionZoneAttachObject extends GameAction<Boolean> {

    private final FieldStackZone fieldZone;
    private final GameConst.CardUnderType underType;

    public ActionZoneAttachObject(FieldStackZone fieldZone, GameConst.CardUnderType underType) {
        this.fieldZone = fieldZone;
        this.underType = underType;
    }

    @Override
    public void dispatch() {
        if (fieldZone.getZoneUnderCardsIndicators().hasUnderType(underType)) {
            setAsCompleted();
            return;
        }

        getDataTable().add(true);

        fieldZone.getZoneUnderCardsIndicators().addUnderType(underType);
        setAsCompleted();
    }
}
