/*
 * Cost that is always payable and pays by queuing an action that disables the given ability.
 * getSourceAbility is overridden to return that ability instead of the one set through
 * setSourceAbility.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.actions.ActionDisablePlayerAbility;
import open.batoru.data.ability.Ability;

public class DisableAbilityCost extends AbilityCost
{
    private final Ability ability;

    public DisableAbilityCost(Ability ability)
    {
        this.ability = ability;
    }

    @Override
    public Ability getSourceAbility()
    {
        // addAction still tags queued actions with the stored source ability field, not this
        // value.
        return ability;
    }

    @Override
    public boolean canBePaid()
    {
        return true;
    }

    @Override
    protected void pay()
    {
        ActionDisablePlayerAbility action = new ActionDisablePlayerAbility(ability);
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant()
    {
        return false;
    }
}
