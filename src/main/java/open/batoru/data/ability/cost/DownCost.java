package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDown;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;

/**
 * Payable by downing chosen upped cards, or the source card itself when it is a self cost.
 */
public class DownCost extends AbilityCost
{
    public DownCost()
    {
        super();
    }

    /**
     * Pay mandatory down cost.
     */
    public DownCost(TargetFilter filter)
    {
        // The filter is narrowed with upped(), so only cards that are not already downed are
        // counted or offered.
        super(1, 1, filter.upped(), null);
    }

    /**
     * Pay mandatory down cost.
     * @param countMin Required minimum count.
     */
    public DownCost(int countMin, TargetFilter filter)
    {
        super(countMin, countMin, filter.upped(), null);
    }

    /**
     * Pay down cost.
     * @param countMin Required minimum count.
     * @param countMax Required maximum count.
     */
    public DownCost(int countMin, int countMax, TargetFilter filter)
    {
        super(countMin, countMax, filter.upped(), null);
    }

    /**
     * Pay down cost.
     * @param countMin Required minimum count.
     * @param condition Condition to determine cards can be downed.
     */
    public DownCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition)
    {
        super(countMin, countMin, filter.upped(), condition);
    }

    /**
     * Pay down cost.
     * @param countMin Required minimum count.
     * @param countMax Required maximum count.
     * @param condition Condition to determine cards can be downed.
     */
    public DownCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition)
    {
        super(countMin, countMax, filter.upped(), condition);
    }

    @Override
    public boolean canBePaid()
    {
        // A non-self cost needs a filter and at least the minimum number of valid targets. A self
        // cost needs the source card to be upped and its CAN_BE_DOWNED check to return OK.
        if(!isSelfCost())
            return getFilter().getValidTargetsCount() >= getCostMinCount();
        else
            return !getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED) &&
                    getSourceCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_DOWNED).
                            check(getSourceCardIndex(), getSourceCardIndex(), getSourceAbility(), this) == RuleCheck.RuleCheckState.OK;
    }

    @Override
    protected void pay()
    {
        if(!isSelfCost())
        {
            GameAction<CardIndex> action;
            // The choosing player picks min..max targets manually. The other side gets an
            // ActionPlayerChoiceCard on the same filter.
            if(PlayerControl.isChoosingPlayer(getPayerRole()))
                action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
            else
                action = new ActionPlayerChoiceCard(getFilter());
            addAction(action);

            // The choice's data table is read right after queuing it. If it holds nothing, no
            // ActionDown is added.
            if(action.getDataTable().get() != null)
            {
                ActionDown prevAction = null;
                for(int i = 0; i < action.getDataTable().size(); i++)
                {
                    ActionDown actionDown = new ActionDown(action.getDataTable().get(i));
                    // Each down is linked to the previous one with its index and the total. For
                    // example, three chosen cards give indices 0, 1 and 2 of 3, with the first
                    // having no previous action.
                    actionDown.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionDown;
                    addAction(actionDown);
                }
            }
        }
        else
        {
            GameAction<CardIndex> action = new ActionDown(getSourceCardIndex());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.DOWN;
    }
}
