/*
 * Cost with no payment step that always reports it cannot be paid; the filter constructor
 * restricts its filter to SIGNI.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.pickers.TargetFilter;

public class BeatCost extends AbilityCost
{
    /**
     * The no-argument form is the base self cost with a count of 1 and no filter.
     */
    public BeatCost()
    {
    }

    public BeatCost(TargetFilter filter)
    {
        super(1, 1, filter.SIGNI(), null);
    }

    @Override
    public boolean canBePaid()
    {
        return false;
    }

    @Override
    protected void pay()
    {
        // Nothing to do here.
    }
}
