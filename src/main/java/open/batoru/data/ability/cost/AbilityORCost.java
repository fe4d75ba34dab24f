/*
 * Wraps alternative costs and marks each non-null one as part of an OR cost. It pays nothing and
 * reports that it cannot be paid itself, exposing the alternatives through getCostsList.
 */
package open.batoru.data.ability.cost;

public final class AbilityORCost extends AbilityCost
{
    // Null marker that may be passed as one of the alternatives.
    public final static AbilityCost REPLACE_DEFAULT = null;

    private final AbilityCost[] costs;

    public AbilityORCost(AbilityCost... costs)
    {
        super(1, 1, null, null);
        this.costs = costs;
        // Null entries such as REPLACE_DEFAULT stay in the array but are skipped when flagging.
        for (AbilityCost cost : costs)
        {
            if (cost != null)
                cost.isPartOfORCost = true;
        }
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
