/*
 * Starts paying an ability's cost list on a CostCallbackThread and marks the idle coordinator busy
 * until resetIsPayingCostsState releases the same lock. isCostActionSuccessful reads a cost
 * action's first data value, where COST_PAYMENT_SKIPPED means the payment was skipped.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.CostCallbackThread;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;

public class ActionPayCost extends CallbackGameAction {

    public static final int COST_PAYMENT_SKIPPED = -1;
    private static final Object BUSY_LOCK = new Object();

    private final AbilityCostList costList;

    // param costList Cost list to be paid
    public ActionPayCost(AbilityCostList costList) {
        this.costList = costList;
    }

    @Override
    protected void dispatch() {
        treatAsMidEffAction();
        haltCurrentCallbackAction(this.getCallbackAction());

        // Pause idle state handling
        Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(BUSY_LOCK);

        // Set dispatching action for payment callbacks
        AbilityCost.setCallbackAction(this);

        startCallbackThread(new CostCallbackThread(this, costList, null));
        // The action completes at once; the payment itself continues on the callback thread.
        setAsCompleted();
    }

    /**
     * Releases BUSY_LOCK so idle state handling can resume after payment.
     */
    public static void resetIsPayingCostsState() {
        Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(BUSY_LOCK);
    }

    public static boolean isCostActionSuccessful(GameAction<Integer> action) {
        // A cost action counts as paid only if it succeeded and its first data value is not -1.
        return action.isSuccessful() && action.getDataTable().get() != COST_PAYMENT_SKIPPED;
    }
}
