/*
 * Pays a cost by excluding cards, either cards picked through the target filter or the source card
 * itself for a self cost. canBePaid needs enough valid filter targets, or for a self cost a source
 * card not yet excluded. pay first queues an action that picks the cards, then one exclude action
 * per picked card; picking happens through a deck search dialog when the filter hints at a trash
 * location, through manual targeting otherwise, or through the opponent-side choice action when
 * the payer is not choosing locally.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class ExcludeCost extends AbilityCost
{
    public ExcludeCost()
    {
        super();
    }

    public ExcludeCost(TargetFilter filter)
    {
        super(1, 1, filter, null);
    }

    public ExcludeCost(int countMin, TargetFilter filter)
    {
        super(countMin, countMin, filter, null);
    }

    public ExcludeCost(int countMin, int countMax, TargetFilter filter)
    {
        super(countMin, countMax, filter, null);
    }

    public ExcludeCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition)
    {
        super(countMin, countMin, filter, condition);
    }

    public ExcludeCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition)
    {
        super(countMin, countMax, filter, condition);
    }

    @Override
    public boolean canBePaid()
    {
        // Example: countMin 2 with only one valid target makes the cost unpayable.
        return !isSelfCost() ? getFilter().getValidTargetsCount() >= getCostMinCount() :
                getSourceCardIndex().getLocation() != GameConst.CardLocation.EXCLUDED;
    }

    @Override
    protected void pay()
    {
        if(!isSelfCost())
        {
            GameAction<CardIndex> action;

            if(PlayerControl.isChoosingPlayer(getPayerRole()))
            {
                 // Trash locations use a deck search over that pile instead of targeting cards on
                 // the field.
                 if(getFilter().getHintLocationsData().contains(GameConst.CardLocation.TRASH) ||
                         getFilter().getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG))
                 {
                     GameConst.CardLocation location;
                     // TRASH is checked first, so a filter hinting at both trash locations
                     // searches the main trash.
                     if(getFilter().getHintLocationsData().contains(GameConst.CardLocation.TRASH))
                         location = GameConst.CardLocation.TRASH;
                     else if(getFilter().getHintLocationsData().contains(GameConst.CardLocation.TRASH_LRIG))
                         location = GameConst.CardLocation.TRASH_LRIG;
                     else
                         throw new IllegalArgumentException();

                     action = new ActionManualSearchDeck(getCostMinCount(), getCostMaxCount(),
                             getFilter(), getCondition(), getPayerRole(), location);
                 }
                 else
                    action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
            }
            else
                action = new ActionPlayerChoiceCard(getFilter());
            addAction(action);

            // The picker's table is read right after it is queued, and exclude actions are built
            // only when it holds data.
            if(action.getDataTable().get() != null)
            {
                ActionExclude prevAction = null;
                for(int i = 0; i < action.getDataTable().size(); i++)
                {
                    ActionExclude actionExclude = new ActionExclude(action.getDataTable().get(i));
                    // Each exclude is linked to the previous one with its index and the total
                    // count, so the batch is set up as one simultaneous exclusion.
                    actionExclude.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionExclude;
                    addAction(actionExclude);
                }
            }
        }
        else
        {
            // A self cost skips picking and excludes the source card directly.
            GameAction<CardIndex> action = new ActionExclude(getSourceCardIndex());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.EXCLUDE;
    }
}
