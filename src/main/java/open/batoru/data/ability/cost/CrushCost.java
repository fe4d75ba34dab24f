/*
 * Cost of crushing a number of the payer's life cloth cards, payable when the life cloth zone
 * holds at least that many.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.actions.ActionCrush;
import open.batoru.data.ability.AbilityConst;
import open.batoru.ui.UI;

public class CrushCost extends AbilityCost
{
    public CrushCost(int countMin)
    {
        super(countMin, countMin, null, null);
    }

    @Override
    public boolean canBePaid()
    {
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getLifeClothZone().getTotalCards() >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        ActionCrush prevAction = null;

        // Queues one crush per card with life bursts set to activate, each linked to the previous
        // one through setAtOnce with its index and the total; for example, 2 gives indexes 0 and 1
        // of 2.
        for (int i = 0; i < getCostMinCount(); i++)
        {
            ActionCrush actionCrush = new ActionCrush(getPayerRole(), AbilityConst.LifeBurst.ACTIVATE);
            actionCrush.setAtOnce(prevAction, i, getCostMinCount());
            prevAction = actionCrush;

            addAction(actionCrush);
        }
    }
}
