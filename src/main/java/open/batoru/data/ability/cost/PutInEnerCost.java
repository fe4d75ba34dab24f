/*
 * Cost that moves cards into the ener zone: either the source card itself (a self cost) or cards
 * chosen through the filter. canBePaid checks filter target counts or the source card's location.
 * pay first queues a choice action, then one ActionPutInEner per chosen card. Each move is linked
 * to the previous one through setAtOnce with its index and the total count.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.AbilityConst;

public class PutInEnerCost extends AbilityCost {

    public PutInEnerCost() {
        super();
    }

    /**
     * Single-card form that needs exactly one target matching the filter.
     */
    public PutInEnerCost(TargetFilter filter) {
        super(1, 1, filter, null);
    }

    /**
     * countMin serves as both minimum and maximum, so exactly that many cards are taken.
     */
    public PutInEnerCost(int countMin, TargetFilter filter) {
        super(countMin, countMin, filter, null);
    }

    public PutInEnerCost(int countMin, int countMax, TargetFilter filter) {
        super(countMin, countMax, filter, null);
    }

    public PutInEnerCost(int countMin, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMin, filter, condition);
    }

    public PutInEnerCost(int countMin, int countMax, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        super(countMin, countMax, filter, condition);
    }

    @Override
    public boolean canBePaid() {
        if (!isSelfCost()) {
            // When the payer's role is the local game role and the game is not
            // neutral-perspective, the result is split. The private flag keeps the valid-target
            // check, while the returned value uses the total target count.
            if (getPayerRole() == Game.getCurrentGame().getPlayerRole()
                    && !Game.getCurrentGame().isNeutralPerspectiveGame()) {
                /// check visible cards only for enemy cost payments
                setCanBePaidPrivately(getFilter().getValidTargetsCount() >= getCostMaxCount());
                return getFilter().getTotalTargetsCount() >= getCostMaxCount();
            }
            // The maximum is compared, not the minimum. A cost of 1 to 3 cards needs 3 valid
            // targets to be payable.
            return getFilter().getValidTargetsCount() >= getCostMaxCount();
        } else {
            // A self cost can be paid whenever the source card is not already in the ener zone.
            return getSourceCardIndex().getLocation() != GameConst.CardLocation.ENER;
        }
    }

    @Override
    protected void pay() {
        if (!isSelfCost()) {
            GameAction<CardIndex> action;
            // The choosing player targets manually between the min and max counts with default
            // choice logic. Otherwise ActionPlayerChoiceCard supplies the choice from the filter.
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                action = new ActionManualTargetCard(getCostMinCount(), getCostMaxCount(), getFilter(), getCondition(), AbilityConst.ChoiceLogic.DEFAULT);
            } else {
                action = new ActionPlayerChoiceCard(getFilter());
            }
            addAction(action);
            // The choice result is read right after addAction. A null table means nothing was
            // chosen, so no card is moved.
            if (action.getDataTable().get() != null) {
                ActionPutInEner prevAction = null;
                for (int i = 0; i < action.getDataTable().size(); i++) {
                    ActionPutInEner actionPutInEner = new ActionPutInEner(action.getDataTable().get(i));
                    // Passes the previous move, this card's position i and the total size, so the
                    // moves form one linked group.
                    actionPutInEner.setAtOnce(prevAction, i, action.getDataTable().size());
                    prevAction = actionPutInEner;
                    addAction(actionPutInEner);
                }
            }
        } else {
            GameAction<CardIndex> action = new ActionPutInEner(getSourceCardIndex());
            addAction(action);
        }
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType() {
        return TargetFilter.TargetHint.ENER;
    }
}
