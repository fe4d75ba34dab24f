/*
 * Cost of banishing SIGNI matched by a filter, payable when the filter has at least the minimum
 * number of valid targets. Paying first picks the targets, by manual targeting if the payer is the
 * choosing player and by a player-choice action otherwise. It then queues one banish per picked
 * card.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class BanishCost extends AbilityCost
{
    public BanishCost(TargetFilter filter)
    {
        super(1, 1, filter.SIGNI(), null);
    }

    @Override
    public boolean canBePaid()
    {
        return getFilter().getValidTargetsCount() >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        GameAction<CardIndex> action;

        // Only the manual path uses the min and max counts and the condition.
        if (PlayerControl.isChoosingPlayer(getPayerRole()))
            action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
        else
            action = new ActionPlayerChoiceCard(getFilter());

        addAction(action);

        // No banish is queued when the pick action produced no card.
        if (action.getDataTable().get() != null)
        {
            ActionBanish prevAction = null;

            for (int i = 0; i < action.getDataTable().size(); i++)
            {
                ActionBanish actionBanish = new ActionBanish(action.getDataTable().get(i));
                // Each banish is linked to the previous one through setAtOnce with its index and
                // the total; for example, 3 picks give indexes 0, 1 and 2 of 3.
                actionBanish.setAtOnce(prevAction, i, action.getDataTable().size());
                prevAction = actionBanish;

                addAction(actionBanish);
            }
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.BANISH;
    }
}
