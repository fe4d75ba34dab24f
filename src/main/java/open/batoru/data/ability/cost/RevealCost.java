/*
 * Cost that reveals cards from the hand, or quickly reveals the source card when it is a self
 * cost. For chosen cards, pay queues a linked reveal for each card. It then queues a second linked
 * chain that adds each of the same cards to the hand.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAddToHand;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionQuickReveal;
import open.batoru.core.gameplay.actions.ActionReveal;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class RevealCost extends AbilityCost {

    public RevealCost() {
        super();
    }

    public RevealCost(int count, TargetFilter filter) {
        // The filter is narrowed to the hand through fromHand, and the count is exact.
        super(count, count, filter.fromHand(), null);
    }

    @Override
    public boolean canBePaid() {
        if (!isSelfCost()) {
            // When the payer is choosing, the returned value uses the total target count, while
            // the valid-target result is kept as the private flag. Both compare against the
            // maximum count.
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                /// check visible cards only for enemy cost payments
                setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
                return getFilter().getTotalTargetsCount() >= getCostMaxCount();
            } else {
                return getFilter().getValidTargetsCount() >= getCostMaxCount();
            }
        } else {
            // A self cost cannot be paid once the source card is already in the REVEALED location.
            return getSourceCardIndex().getLocation() != GameConst.CardLocation.REVEALED;
        }
    }

    @Override
    protected void pay() {
        if (!isSelfCost()) {
            GameAction<CardIndex> action;
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                // Manual targeting always uses default choice logic here, not the cost's stored
                // choice logic.
                action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(),
                        getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
            } else {
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);
            // A null choice table skips both chains, so nothing is revealed or added to the hand.
            if (action.getDataTable().get() != null) {
                GameAction<CardIndex> prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionReveal actionReveal = new ActionReveal(action.getDataTable().get(i), false);
                    actionReveal.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionReveal;
                    addAction(actionReveal);
                }
                // prevAction is reset so that the add-to-hand chain starts its own group instead
                // of linking to the last reveal.
                prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionAddToHand actionAddToHand = new ActionAddToHand(action.getDataTable().get(i));
                    actionAddToHand.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionAddToHand;
                    addAction(actionAddToHand);
                }
            }
        } else {
            // A self cost reveals the source card with a single quick reveal and adds nothing to
            // the hand.
            addAction(new ActionQuickReveal(getSourceCardIndex()));
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return TargetFilter.TargetHint.REVEAL;
    }
}
