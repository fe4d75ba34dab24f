/*
 * Cost of giving up a fixed number of collabo livers, payable when the payer has at least that
 * many. Paying queues an invite action with the negated count, so 3 becomes -3, and the cost is
 * not shown visually.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.actions.ActionInviteCollaboLivers;
import open.batoru.ui.UI;

public class CollaboLiverCost extends AbilityCost
{
    public CollaboLiverCost(int count)
    {
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid()
    {
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getData().getCollaboLivers() >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        ActionInviteCollaboLivers action = new ActionInviteCollaboLivers(getPayerRole(), -getCostMinCount());
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant()
    {
        return false;
    }
}
