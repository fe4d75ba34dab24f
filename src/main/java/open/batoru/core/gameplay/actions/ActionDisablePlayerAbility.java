package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * A game action that can disable an ability attached as player ability source by a CardIndex.
 */
public class ActionDisablePlayerAbility extends GameAction<Boolean>
{
    private final Ability ability;

    /**
     * Constructs an action that will disable an effect.
     * It also adds empty paid data to the source cost if one is set.
     * @param ability ability to disable.
     */
    public ActionDisablePlayerAbility(Ability ability)
    {
        this.ability = ability;
    }

    @Override
    protected void dispatch()
    {
        // A null or unattached ability does nothing and leaves the data table empty.
        if (ability == null || ability.getSourceAttachAbility() == null)
        {
            setAsCompleted();
            return;
        }

        Game.getCurrentGame().getPlayerGameData(ability.getSourceAttachPlayerRole()).removePlayerAbility(ability);
        getDataTable().add(true);

        // An empty payment is recorded so the source cost still registers a paid entry for this
        // action.
        if (getSourceCost() != null)
            getSourceCost().addPaidData(new AbilityCost.EmptyPayable());

        setAsCompleted();
    }
}
