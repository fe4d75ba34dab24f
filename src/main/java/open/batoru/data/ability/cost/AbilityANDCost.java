/*
 * Groups several costs into one list read through getCostsList; it pays nothing itself and reports
 * that it cannot be paid.
 */
package open.batoru.data.ability.cost;

public final class AbilityANDCost extends AbilityCost
{
    private final AbilityCost[] costs;

    public AbilityANDCost(AbilityCost... costs)
    {
        super(1, 1, null, null);
        this.costs = costs;
    }

    @Override
    public boolean canBePaid()
    {
        return false;
    }

    @Override
    protected void pay()
    {}

    public AbilityCost[] getCostsList()
    {
        return costs;
    }
}
