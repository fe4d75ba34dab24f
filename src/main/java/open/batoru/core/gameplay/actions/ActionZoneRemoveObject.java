/*
 * Removes one under-card type marker from a field stack zone and reports through its data table
 * whether a marker was removed.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldStackZone;

public class ActionZoneRemoveObject extends GameAction<Boolean> {
    private final FieldStackZone fieldZone;
    private final GameConst.CardUnderType underType;

    public ActionZoneRemoveObject(FieldStackZone fieldZone, GameConst.CardUnderType underType) {
        this.fieldZone = fieldZone;
        this.underType = underType;
    }

    @Override
    public void dispatch() {
        // When the type is absent, nothing is added to the data table and no cost payment is
        // recorded.
        if (!fieldZone.getZoneUnderCardsIndicators().hasUnderType(underType)) {
            setAsCompleted();
            return;
        }

        getDataTable().add(true);
        // Only when a source cost is attached, an empty payable is recorded as paid data on it.
        if (getSourceCost() != null) {
            getSourceCost().addPaidData(new AbilityCost.EmptyPayable());
        }
        fieldZone.getZoneUnderCardsIndicators().removeUnderType(underType);
        setAsCompleted();
    }
}
