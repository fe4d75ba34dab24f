/*
 * Cost that attaches chosen cards under the source card as generic under-cards. Targets are picked
 * through the filter, manually with the stored choice logic when the payer is choosing, or through
 * a player choice action otherwise. pay then queues one ActionAttach per picked card, each linked
 * to the previous attach. There is no self-cost branch; the source card is always the attach
 * destination.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAttach;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class PutUnderCost extends AbilityCost {

    public PutUnderCost(TargetFilter filter) {
        this(1, filter);
    }

    /**
     * Exact count, default choice logic and no extra condition.
     */
    public PutUnderCost(int count, TargetFilter filter) {
        this(count, count, AbilityConst.ChoiceLogic.DEFAULT, filter, null);
    }

    public PutUnderCost(int countMin, int countMax,
                        AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMax, filter, condition);
        // The choice logic is stored on the cost and read back in pay for manual targeting.
        setChoiceLogic(choiceLogic);
    }

    @Override
    public boolean canBePaid() {
        // The split check applies only when the payer is choosing, the filter hints at the hand,
        // and the game is not neutral-perspective. For example, paying 2 from a hand of 3 passes
        // on the total count even if fewer cards are valid; the private flag keeps the valid-count
        // result.
        if (PlayerControl.isChoosingPlayer(getPayerRole())
                && getFilter().getHintLocationsData().contains(GameConst.CardLocation.HAND)
                && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
            /// check visible cards only for enemy cost payments (only for hand cards)
            setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
            return getFilter().getTotalTargetsCount() >= getCostMaxCount();
        } else {
            // Both branches compare against the maximum count, not the minimum.
            return getFilter().getValidTargetsCount() >= getCostMaxCount();
        }
    }

    @Override
    protected void pay() {
        GameAction<CardIndex> action;
        if (PlayerControl.isChoosingPlayer(getPayerRole())) {
            action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(), getChoiceLogic());
        } else {
            action = new ActionPlayerChoiceCard(getFilter());
        }
        addAction(action);
        // A null choice table means nothing was picked, so nothing is attached.
        if (action.getDataTable().get() != null) {
            ActionAttach prevAction = null;
            for (int i = 0; i < action.getDataTable().size(); i++) {
                // The source card receives each chosen card as UNDER_GENERIC. The attach is linked
                // to the previous one with index i and the total, so the attaches are grouped.
                ActionAttach actionAttach = new ActionAttach(getSourceCardIndex(),
                        action.getDataTable().get(i), GameConst.CardUnderType.UNDER_GENERIC);
                actionAttach.setAtOnce(prevAction, i, action.getDataTable().size());
                prevAction = actionAttach;
                addAction(actionAttach);
            }
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return TargetFilter.TargetHint.UNDER;
    }
}
