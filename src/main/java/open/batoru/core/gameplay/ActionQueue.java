package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;

/**
 * Runs game actions one at a time in strict order-ID sequence: an action runs only once the
 * previous ID has been dispatched. Queue state changes on the JavaFX application thread via
 * Platform.runLater.
 */
public class ActionQueue implements Disposable {
    /**
     * A TreeMap keeps IDs sorted, which suspendWaitingActions relies on through tailMap.
     */
    private final NavigableMap<Integer, GameAction<?>> waitingActions;
    /**
     * Every completed ID up to dispose(). Used to skip taken client IDs and to reject duplicate
     * server IDs.
     */
    private final Set<Integer> completedActions;
    private List<GameAction<?>> suspendedActions;
    private final Map<Integer, String> actionClassNameStrings;

    /**
     * The ID of the last dispatched action, not the last completed one. The next candidate is
     * always lastOrder + 1.
     */
    private final AtomicInteger lastOrder;

    /**
     * Whether no player (non-server) actions are waiting to be processed
     */
    private boolean isIdle;

    /**
     * True from the start of processAtOnce until its deferred release. While set, new actions are
     * queued but do not start processing.
     */
    private boolean isProcessingAtOnce;
    private int lastProcessedOrder;

    //region Action Queue Control

    /**
     * A callback function that serves as a hook, invoked when an action is dispatched.
     */
    private OnActionDispatchedHandler handlerOnActionDispatched;

    /**
     * A parameterless callback function invoked once at the end of the next completed action.
     */
    private Runnable handlerOnNextActionEnd;

    private boolean isPaused;
    /**
     * shouldPauseNext is the requested state. isPaused is copied from it only when the next
     * dispatch is attempted.
     */
    private boolean shouldPauseNext;
    private boolean isStopped;

    //endregion

    public ActionQueue() {
        waitingActions = new TreeMap<>();
        completedActions = new HashSet<>();
        actionClassNameStrings = new HashMap<>();
        lastOrder = new AtomicInteger(0);
        isIdle = true;
    }

    /**
     * Adds an action request to be processed.
     *
     * @param action The action to be dispatched.
     */
    public void addAction(GameAction<?> action) {
        // Requests lastOrder + 1; processNewAction moves past taken IDs. With lastOrder 5, ID 6
        // waiting and 7 completed, the action gets 8.
        internalAddAction(lastOrder.get() + 1, action, false);
    }

    /**
     * Adds a server-based action to be processed.
     *
     * @param orderID The action's order ID.
     * @param action  The action to be dispatched.
     */
    public void addServerAction(int orderID, GameAction<?> action) {
        internalAddAction(orderID, action, true);
    }

    public void internalAddAction(final int orderID, final GameAction<?> action, final boolean isServerOrder) {
        if (action == null) {
            Log.printMessage(true, "Warning: Attempted to add a null action to ActionQueue.");
            return;
        }

        // Dropped here before any pause, so the callback thread of a rejected action is neither
        // paused nor resumed.
        if (orderID < lastOrder.get()) {
            Log.printMessage(true, "Warning: Received action out of order: " + orderID + " <= " + lastOrder.get() +
                    " | " + action.getClass().getSimpleName());
            return;
        }

        // Queue the action on the FX application thread.
        Platform.runLater(() -> processNewAction(orderID, action, isServerOrder));

        // Pause the callback thread.
        if (action.getCallbackAction() != null && !isStopped) {
            // Balanced by resume("add-fail") when a duplicate server ID is rejected, or
            // resume("complete") when the action finishes.
            action.getCallbackAction().getCallbackThread().pause("add");
        }
    }

    private void processNewAction(int orderID, GameAction<?> action, boolean isServerOrder) {
        // Client actions move on to the next free order ID; server actions with a taken ID are rejected.
        for (; waitingActions.containsKey(orderID) || completedActions.contains(orderID); orderID++) {
            if (isServerOrder) {
                Log.printMessage(true, "Warning: Received a duplicate action (already completed): " + orderID +
                        " | " + action.getClass().getSimpleName());
                if (action.getCallbackAction() != null) {
                    action.getCallbackAction().getCallbackThread().resume("add-fail");
                }
                return;
            }
        }

        Log.printMessage(orderID + ". " + action.getClass().getSimpleName());
        action.setOrderId(orderID);
        if (isServerOrder) {
            action.setAsServerOrder();
        }

        // Overwrites any name set earlier through prepareNextActionClassName for this ID.
        waitingActions.put(orderID, action);
        actionClassNameStrings.put(orderID, action.getClass().getSimpleName());

        if (isIdle && !isProcessingAtOnce) {
            processNextAction(); // kick off first action since we are idling
        }
    }

    /**
     * Allocates an empty server action at {@code orderID}.
     *
     * @param orderID The ID to associate to the dummy action.
     * @param hint    A debug hint logged alongside the order ID.
     */
    public void addEmptyServerAction(int orderID, String hint) {
        // The empty action fills the server ID. Only lastOrder + 1 is ever dispatched, so a
        // missing ID would stall every later action.
        addServerAction(orderID, new ActionEmpty<>());
        Log.printMessage(orderID + " = " + hint);
    }

    /**
     * Executes multiple {@link GameAction} in a single operation.
     * <p>
     * This functions like a lock that "holds" the ActionQueue from
     * processing this until all actions are added in.
     *
     * @param actions The actions to be added to the action stack.
     */
    public void processAtOnce(Runnable actions) {
        // runLater tasks run in submission order, so the release below runs after every
        // processNewAction queued by actions.run().
        isProcessingAtOnce = true;
        actions.run();

        // The lock on the ActionQueue should be released once all
        // actions are put in the wait queue.
        Platform.runLater(() -> {
            isProcessingAtOnce = false;

            if (isIdle) {
                processNextAction();
            }
        });
    }

    public int getLastOrder() {
        return lastOrder.get();
    }

    public int getLastProcessedOrder() {
        return lastProcessedOrder;
    }

    /**
     * Processes the next {@link GameAction}.
     */
    private void processNextAction() {
        // A pause takes effect only here, so an action that was already dispatched still
        // completes.
        isPaused = shouldPauseNext;
        if (isPaused || isStopped) {
            return;
        }

        // Only the ID directly after the last dispatched one can run. Waiting actions with higher
        // IDs stay queued until that gap is filled.
        GameAction<?> action = waitingActions.get(lastOrder.get() + 1);
        if (action == null) {
            return; // stop processing when no actions are immediately following a completed action
        }
        int orderID = action.getOrderId();

        if (action.isCompleted()) {
            Log.printMessage(true, "Warning: Attempted to execute an already completed action" +
                    " (" + action.getClass().getSimpleName() + " -> " + orderID + ")");
            return;
        }

        if (action.isDispatched()) {
            Log.printMessage(true, "Warning: Attempted to execute an already dispatched action" +
                    " (" + action.getClass().getSimpleName() + " -> " + orderID + ")");
            return;
        }

        // Reports busy once per busy period. The return to idle is reported from
        // onActionCompleted.
        if (isIdle) {
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
            isIdle = false;
        }

        if (handlerOnActionDispatched != null) {
            handlerOnActionDispatched.handle(orderID);
        }

        // only notify if it's in the context of a server-dispatched orderID and not fake actions
        if (action.isServerOrder() && Game.getCurrentGame().getFakeReceiver() == null) {
            UserAttentionNotifier.notifyUser(false, UI.getTabGame());
        }

        Log.printMessage("dispatch: " + action.getClass().getSimpleName() + " (" + orderID +
                (action.isRuleProcAction() ? ") (ruleproc)" : ")"));
        // lastOrder advances before the action runs, so an action added during dispatch gets a
        // later ID.
        lastOrder.set(orderID);
        action.dispatchInternal();
    }

    /**
     * Updates the ordering stack for the given {@link GameAction}
     * and sets it to completed.
     *
     * @param action The {@code GameAction} to be marked completed.
     */
    protected void completeAction(GameAction<?> action) {
        // Completion can be reported from any thread. The queue itself is changed only on the
        // JavaFX application thread.
        Platform.runLater(() -> {

            if (isStopped) {
                // This action doesn't matter anymore once the queue is stopped
                return;
            }

            // An exception here is printed and swallowed. The rest of onActionCompleted, including
            // processNextAction, is then skipped for this completion.
            try {
                onActionCompleted(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void onActionCompleted(GameAction<?> action) {
        int orderID = action.getOrderId();
        // Removing the entry guards against double completion: a second call finds nothing and
        // returns.
        GameAction<?> gameAction = waitingActions.remove(orderID);

        if (gameAction == null) {
            return; // Action is no longer queued.
        }

        completedActions.add(orderID);
        Log.printMessage("done: " + action.getClass().getSimpleName() + " (!" + orderID + ")");

        if (action.getCallbackAction() != null) {
            action.getCallbackAction().getCallbackThread().resume("complete");
        }

        // only continue logic if we're still in an active game session
        if (Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS) {

            // either mark a rule proc as complete, or check rule procs when no mid-effect
            // action completed and the effect processor is idle
            if (action.isRuleProcAction()) {
                Game.getCurrentGame().getGameRules().getRuleProcessor().setRuleProcActionAsComplete(action);
            } else if (!action.isMidEffAction()) {
                if (Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle()) {
                    Game.getCurrentGame().getGameRules().getRuleProcessor().process();
                }
            }

            // Updated only while the game is IN_PROGRESS.
            lastProcessedOrder = orderID;

            // when the action list is complete for now
            boolean hasPlayerOrders = waitingActions.values().stream().anyMatch(p -> {
                return !p.isServerOrder();
            });

            if (!hasPlayerOrders) {
                isIdle = true;
                // notify the idle state coordinator that we are no longer busy.
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
            }
        }

        // Cleared after it runs, so it fires once. A handler registered from inside run() is
        // cleared as well.
        if (handlerOnNextActionEnd != null) {
            handlerOnNextActionEnd.run();
            handlerOnNextActionEnd = null;
        }

        // keep processing
        processNextAction();
    }

    /**
     * Temporarily removes all waiting {@link GameAction}s that follow the last dispatched order.
     */
    public void suspendWaitingActions() {
        // With nothing waiting, any previously suspended list is kept as it is.
        if (waitingActions.isEmpty()) {
            return;
        }

        // tailMap is a view backed by waitingActions from the specified key to the end, inclusive,
        // so clearing it removes the suspended actions from the queue
        NavigableMap<Integer, GameAction<?>> actionsToSuspend = waitingActions.tailMap(lastOrder.get() + 1, true);
        // Copied before the view is cleared, because values() of the tail map would be emptied
        // along with it.
        suspendedActions = new ArrayList<>(actionsToSuspend.values());

        suspendedActions.forEach(a -> Log.printMessage("!suspend: " + a.getClass().getSimpleName() +
                " (" + a.getOrderId() + ")"));
        actionsToSuspend.clear();
    }

    /**
     * Moves back all previously suspended {@link GameAction}s back to the main queue.
     */
    public void resumeSuspendedActions() {
        // Nothing to restore, so rule processing continues directly instead of waiting for
        // re-added actions.
        if (suspendedActions == null || suspendedActions.isEmpty()) {
            // allow the RuleProcessor to continue processing if we haven't suspended anything
            Game.getCurrentGame().getGameRules().getRuleProcessor().process();
            return;
        }

        // Re-added inside processAtOnce so nothing dispatches until every suspended action is
        // queued again.
        processAtOnce(() -> {
            Log.printMessage("!resume: " + suspendedActions.size() + " actions");
            suspendedActions.forEach(action -> {
                // The server action order will be preserved.
                if (!action.isServerOrder()) {
                    // Client actions get fresh IDs after lastOrder. They keep their relative order
                    // because the runLater tasks run in submission order.
                    addAction(action);
                } else {
                    addServerAction(action.getOrderId(), action);
                }
            });
            // Runs inside the batch, after all re-adds have been scheduled.
            suspendedActions = null;
        });
    }

    /**
     * Retrieves the simple class name of a {@link GameAction} for debug purposes.
     *
     * @param orderID The order ID that is used to associate an action to a debug string.
     * @return A simple class name for debugging/tracking purposes.
     */
    public String getActionClassName(int orderID) {
        // Returns "<Unknown>" for an ID that was never named.
        return actionClassNameStrings.getOrDefault(orderID, "<Unknown>");
    }

    /**
     * Bookkeeps a class name string for the next {@link GameAction}.
     *
     * @param orderID         The order ID that is used to associate an action to a debug string.
     * @param actionClassName The debug string to be associated with the next action.
     */
    public void prepareNextActionClassName(int orderID, String actionClassName) {
        actionClassNameStrings.put(orderID, actionClassName);
    }

    /**
     * Returns whether the ActionQueue is performing processing on an {@link GameAction}.
     *
     * @return {@code true} if an action is being processed; otherwise {@code false}.
     */
    public boolean isBusy() {
        return !isIdle;
    }

    /**
     * Toggles between pausing or resuming the next {@link GameAction}.
     */
    public void togglePause() {
        // Turning the pause on does not stop the current action. Turning it off resumes dispatch
        // only if a pause already took effect.
        shouldPauseNext = !shouldPauseNext;

        if (isPaused && !shouldPauseNext) {
            // Resume if no longer paused.
            processNextAction();
        }
    }

    /**
     * Sets a callback to be invoked when an action is dispatched.
     *
     * @param handler A parametric callback function invoked when an action is dispatched.
     */
    public void setOnActionDispatched(OnActionDispatchedHandler handler) {
        handlerOnActionDispatched = handler;
    }

    /**
     * Sets a parameterless callback function to be invoked once at the end of the next
     * completed action.
     *
     * @param handler A {@link Runnable} to trigger when the next action ends.
     */
    public void setOnNextActionEnd(Runnable handler) {
        handlerOnNextActionEnd = handler;

        // If the ActionQueue has already been paused, the handler is
        // triggered immediately as well.
        if (isPaused) {
            // Runs now and also stays registered, so it can run again at the next completion.
            handler.run();
        }
    }

    public void stop() {
        // After this, completions are ignored, no further dispatch happens, and callback threads
        // are no longer paused on add.
        isStopped = true;
    }

    @Override
    public void dispose() {
        // lastOrder, lastProcessedOrder and the state flags keep their values.
        waitingActions.clear();
        completedActions.clear();
        suspendedActions = null;

        // Clear Callback Handlers.
        handlerOnActionDispatched = null;
        handlerOnNextActionEnd = null;
    }

    @FunctionalInterface
    public interface OnActionDispatchedHandler {
        void handle(int orderID);
    }
}
