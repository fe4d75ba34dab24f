/*
 * Pays by lowering the source card's power by the cost count until turn end, payable only while
 * its power is at least that count.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.actions.ActionGainPower;

public class PowerCost extends AbilityCost
{
    public PowerCost(int value)
    {
        super(value, value, null, null);
    }

    @Override
    public boolean canBePaid()
    {
        return getSourceCardIndex().getIndexedInstance().getPower().getValue() >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        // Example: a 3000 cost on a 5000-power card queues a -3000 change, leaving 2000.
        ActionGainPower action = new ActionGainPower(getSourceCardIndex(), -getCostMinCount(), ChronoDuration.turnEnd());
        addAction(action);
    }
}
