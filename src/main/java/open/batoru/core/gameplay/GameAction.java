package open.batoru.core.gameplay;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.actions.ActionCallThreadedOverride;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.networking.PacketParser;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * An abstract class for the majority of actions in the game.
 * <p>
 * {@link ActionQueue Action queue} can only execute subclasses of this class.
 *
 * @param <T> a type of data stored in this action and retrieved by the queue
 *            at the end of execution.
 */
public abstract class GameAction<T> {
    
    /**
     * Stores various action's state flags.
     */
    public static class ActionFlag {
        private static final int COMPLETED = 1 << 1;
        private static final int DISPATCHED = 1 << 2;
        private static final int MID_EFFECT = 1 << 3;
        private static final int RULE_PROC = 1 << 4;
        private static final int BLOCKED = 1 << 5;
        private static final int CHILD = 1 << 6;
        private static final int SERVER = 1 << 7;
        private static final int NON_MANDATORY = 1 << 8;
        private static final int RECEIVED_DATA = 1 << 9;
        @Deprecated private static final int NON_OVERRIDABLE = 1 << 10;
    }
    
    private int flags, orderId;
    private List<GameActionHandler> listHandlersDispatched, listHandlersCompleted;
    private DataTable<T> dataTable = new DataTable<>();
    private CallbackGameAction callbackAction;
    private OverrideResult sourceOverrideResult;
    private GameActionHandler handlerOverridden, handlerBlocked;
    private CardIndex sourceCardIndex;
    private Ability sourceAbility;
    private AbilityCost sourceCost;
    private LogEvent logEvent;
    private GameAction<?> parentAction;
    private GameAction<T> prevAtOnceAction;
    private boolean isLastAtOnce = true;
    private int totalNumAtOnce = 1;
    private int requestMinExpectedArgs;
    private PacketParser ppReceived;
    
    public final void setOrderId(int orderId) {
        this.orderId = orderId;
    }
    /**
     * Marks this action as originating from a server.
     */
    public final void setAsServerOrder() {
        flags |= ActionFlag.SERVER;
    }
    /**
     * Returns if this action originating from a server.
     */
    public final boolean isServerOrder() {
        return (flags & ActionFlag.SERVER) != 0;
    }
    /**
     * Sets a callback to this action.
     */
    public final void setCallbackAction(CallbackGameAction callbackAction) {
        this.callbackAction = callbackAction;
    }
    /**
     * Returns a callback associated with this action.
     */
    public final CallbackGameAction getCallbackAction() {
        return callbackAction;    
    }
    /**
     * Sets the source of this action.
     * 
     * @param cardIndex the source, as {@link CardIndex card index}
     */
    public final void setSourceCardIndex(CardIndex cardIndex) {
        sourceCardIndex = cardIndex;
    }
    /**
     * Sets the source of this action, along with the ability's card index.
     * Does nothing for null.
     * 
     * @param ability the source, as {@link Ability ability}
     */
    public final void setSourceAbility(Ability ability) {
        if (ability == null) return;
        
        sourceCardIndex = ability.getSourceCardIndex();
        sourceAbility = ability;
    }
    /**
     * Sets the source of this action, along with the cost's ability or card index.
     * Does nothing for null.
     * 
     * @param cost the source, as {@link AbilityCost ability cost}
     */
    public final void setSourceCost(AbilityCost cost) {
        if (cost == null) return;
        
        sourceCost = cost;
        // The ability branch also sets the card index from the ability, so the cost's own card
        // index is used only when it has no ability.
        if (cost.getSourceAbility() != null)
            setSourceAbility(cost.getSourceAbility());
        else
            setSourceCardIndex(cost.getSourceCardIndex());
    }
    /**
     * Gets the source, as {@link CardIndex card index}.
     */
    public final CardIndex getSourceCardIndex() {
        return sourceCardIndex;
    }
    /**
     * Gets the source, as {@link Ability ability}.
     * <p>
     * <i>May be null</i>.
     */
    public final Ability getSourceAbility() {
        return sourceAbility;
    }
    /**
     * Gets the source, as {@link AbilityCost cost}.
     * <p>
     * <i>May be null</i>.
     */
    public final AbilityCost getSourceCost() {
        return sourceCost;
    }
    /**
     * Attempts to use and link passed log event entry to this action instance.
     * <p>
     * Also, if passed entry is null or action is blocked, the entry is not used.
     */
    public void setLogEvent(LogEvent logEvent) {
        setLogEvent(logEvent,false);
    }
    /**
     * Attempts to use and link passed log event entry to this action instance.
     * <p>
     * Entries may be marked as rules process related to highlight them.
     * <p>
     * Also, if passed entry is null or action is blocked, the entry is not used.
     * 
     * @param logEvent the log event entry to attach
     * @param isRuleCheckEntry true to mark, false to leave it be
     */
    public void setLogEvent(LogEvent logEvent,boolean isRuleCheckEntry) {
        // A blocked action never adds its entry to the game log and keeps any earlier entry.
        if (logEvent == null || isBlocked()) return;
        
        UI.getTabGame().getFieldSceneOverlay().getGameLog().
                addEntry(logEvent,isRuleCheckEntry);
        this.logEvent = logEvent;
    }
    /**
     * Gets log event assigned to this action instance.
     * <p>
     * <i>May be null</i>.
     */
    public final LogEvent getLogEvent() {
        return logEvent;    
    }
    /**
     * Gets an indicator if action was performed successfully, i.e. its data
     * table holds a non-null value.
     */
    public final boolean isSuccessful() {
        // An empty table, or one whose value is null, counts as unsuccessful.
        return !dataTable.isEmpty() && dataTable.get() != null;
    }
    /**
     * Links with previous parallel action of same type and records
     * its 0-based position.
     * 
     * @param prevAtOnceAction action to pair with
     * @param numCurrent number within range of all parallel actions
     * @param numTotal total number of parallel actions in range
     */
    public final void setAtOnce(GameAction<T> prevAtOnceAction,int numCurrent,int numTotal) {
        this.prevAtOnceAction = prevAtOnceAction;
        // numCurrent is 0-based. With numTotal 3, only numCurrent 2 is marked last.
        this.isLastAtOnce = (numCurrent == (numTotal - 1));
        this.totalNumAtOnce = numTotal;
    }
    /**
     * Gets previous action paired with this instance as parallel action type.
     */
    public final GameAction<T> getPrevAtOnceAction() {
        return prevAtOnceAction;
    }
    /**
     * Gets count of successful actions in the chain of paired actions,
     * including this one.
     */
    public final int getNumAtOnce() {
        // Walks back through the paired chain counting only successful actions. For three paired
        // actions where the middle one failed, this returns 2.
        int num = 0;
        GameAction<T> prevAction = this;
        do {
            if (prevAction.isSuccessful())
                num++;
        } while ((prevAction = prevAction.getPrevAtOnceAction()) != null);
        
        return num;    
    }
    /**
     * Gets total count of parallel actions.
     */
    public final int getTotalNumAtOnce() {
        return totalNumAtOnce;
    }
    /**
     * Gets an indicator if this action instance is last in two or more paired
     * actions of same type.
     * <p>
     * <i>Returns true</i>, if only single action is assigned to range of type
     * contained in this instance.
     */
    public final boolean isLastAtOnce() {
        return isLastAtOnce;    
    }
    /**
     * Sets a special flag to mark this action as mid-effect processing action.
     */
    public final void treatAsMidEffAction() {
        flags |= ActionFlag.MID_EFFECT;
    }
    /**
     * Gets an indicator whether this action is set to be mid-effect processing
     * action.
     * @see {@link #treatAsMidEffAction()} 
     */
    public final boolean isMidEffAction() {
        return (flags & ActionFlag.MID_EFFECT) != 0;
    }
    /**
     * Gets an indicator if this action was dispatched already.
     */
    public final boolean isDispatched() {
        return (flags & ActionFlag.DISPATCHED) != 0;
    }
    /**
     * Sets a special flag to mark this action as non-mandatory.
     */
    public final void treatAsNonMandatoryAction() {
        flags |= ActionFlag.NON_MANDATORY;
    }
    /**
     * Gets an indicator if this action is marked as non-mandatory.
     * @see {@link #treatAsNonMandatoryAction()}
     */
    public final boolean isNonMandatoryAction() {
        return (flags & ActionFlag.NON_MANDATORY) != 0;
    }
    /**
     * <h1>Deprecated</h1>
     * Sets a special flag to disable blocking mechanism for this action.
     * <p>
     * <i>Cannot be reverted</i>! To return to normal state, one
     * should create new action instance.
     */
    @Deprecated
    public final void setAsNonOverridableAction() {
        flags |= ActionFlag.NON_OVERRIDABLE;
    }
    /**
     * <h1>Deprecated</h1>
     * Gets an indicator if this action cannot be overridden.
     * @see {@link #setAsNonOverridableAction()}
     */
    @Deprecated
    public final boolean isNonOverridableAction() {
        return (flags & ActionFlag.NON_OVERRIDABLE) != 0;
    }
    /**
     * Proceeds execution of this action.
     * <p>
     * Before calling {@link #dispatch()}, this method resolves linked
     * dispatched event handlers set by {@link #setOnActionDispatched(open.batoru.core.gameplay.GameAction.GameActionHandler)},
     * unless this is a child action.
     * <p>
     * It also sets an indicator of action being dispatched.
     */
    public final void dispatchInternal() {
        // Dispatched handlers run at most once. The list is dropped afterwards, and a child never
        // runs them.
        if (!isChildAction() && listHandlersDispatched != null) {
            listHandlersDispatched.forEach(GameActionHandler::handle);
            listHandlersDispatched = null;
        }
        
        // Set before dispatch() so the implementation already sees isDispatched() as true.
        flags |= ActionFlag.DISPATCHED;
        dispatch();
    }
    /**
     * An entry point and code to be executed when this action's execution
     * proceeds.
     */
    protected abstract void dispatch();
    /**
     * Dispatches this action as child action of passed parent action.
     * <p>
     * It takes over the parent's sources and data table, and completes
     * the parent once this action completes.
     */
    public final void dispatchAsChild(GameAction<T> parent) {
        setSourceCardIndex(parent.getSourceCardIndex());
        setSourceAbility(parent.getSourceAbility());
        // Runs after setSourceAbility. If the parent's cost has an ability, the cost's ability and
        // card index replace the ones copied just above.
        setSourceCost(parent.getSourceCost());
        // The child shares the parent's table instead of copying it, so results written by the
        // child are the parent's results.
        dataTable = parent.getDataTable();
        // Added before dispatch so that completing the child, or blocking it, also completes the
        // parent.
        setOnActionCompleted(parent::setAsCompleted);
        parentAction = parent;
        flags |= ActionFlag.CHILD;
        // Calls dispatch() directly, so dispatched handlers do not run and DISPATCHED is not set
        // for a child.
        dispatch();
    }
    /**
     * Returns an indicator whether this actions is considered a child action
     * of certain parent "dispatching" action.
     */
    public final boolean isChildAction() {
        return (flags & ActionFlag.CHILD) != 0;
    }
    /**
     * Returns a parent action which dispatched this action as a child.
     * @see #dispatchAsChild(open.batoru.core.gameplay.GameAction)
     */
    public final GameAction<?> getParentAction() {
        return parentAction;    
    }
    /**
     * A method to be called externally by objects that determine to block
     * this action instance
     * (see {@link GameAction#applyActiveOverrideActions(open.batoru.core.Game.GamePlayerRole, open.batoru.data.ability.events.GameEvent[])}),
     * to resolve the block.
     * @param overrideResult {@link open.batoru.core.gameplay.actions.override.OverrideAction override action}
     * which will be created and executed on game thread
     */
    public final void setAsBlocked(OverrideResult overrideResult) {
        setAsBlocked(overrideResult,false);
    }
    /**
     * <h1>Deprecated</h1>
     * A method to be called externally by objects that determine to block
     * this action instance
     * (see {@link GameAction#applyActiveOverrideActions(open.batoru.core.Game.GamePlayerRole, open.batoru.data.ability.events.GameEvent[])}),
     * to resolve the block.
     * @param overrideResult {@link open.batoru.core.gameplay.actions.override.OverrideAction override action}
     * which will be created and executed on game thread
     * @param isForcedBlock allows blocking actions despite of
     * {@link #isNonOverridableAction() object's property}
     */
    @Deprecated    
    public final void setAsBlocked(OverrideResult overrideResult,boolean isForcedBlock) {
        // Without forcing, a non-overridable action is completed normally rather than blocked.
        if (!isForcedBlock && isNonOverridableAction()) {
            setAsCompleted();
            return;
        }
        
        // A second block is ignored, so the first override result stays attached.
        if (isBlocked()) {
            Log.printMessage("!!!duplicate block " + orderId);
            return;
        }
        
        if (logEvent != null)
            FX.run(() -> logEvent.block());
        
        Log.printMessage("!!!blocked " + orderId);
        sourceOverrideResult = overrideResult;
        // An override action is queued only when no callback is attached or the action belongs to
        // the rules processor. Otherwise the block just marks the action and leaves resolving the
        // override to the callback side.
        if (callbackAction == null || isRuleProcAction() ) {
            if (isRuleProcAction())
                 Game.getCurrentGame().getGameRules().getRuleProcessor().purgeRuleProcAction(this);
            
            // treat action as mid-effect, so completing it doesn't update constant abilities
            flags |= ActionFlag.MID_EFFECT;
            if (sourceOverrideResult != null) {
                // Marked busy before the runLater hop, so the idle coordinator cannot see an idle
                // game between this call and the override action reaching the queue.
                Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
                Platform.runLater(() -> {
                    // Waiting actions are suspended before the override is added, so the override
                    // runs ahead of them on the FX thread.
                    Game.getCurrentGame().getActionQueue().suspendWaitingActions();
                    Game.getCurrentGame().getActionQueue().addAction(new ActionCallThreadedOverride(sourceOverrideResult));
                });
            }
        }
        
        // mark as both blocked and completed
        flags |= ActionFlag.BLOCKED | ActionFlag.COMPLETED;
        // A top-level blocked action reports to the queue without running its completion handlers.
        // A blocked child runs them instead, which completes the parent through the handler added
        // in dispatchAsChild.
        if (!isChildAction()) {
            if (handlerBlocked != null) handlerBlocked.handle();
            Game.getCurrentGame().getActionQueue().completeAction(this);
        }
        else if (listHandlersCompleted != null) {
            listHandlersCompleted.forEach(GameActionHandler::handle);
            listHandlersCompleted = null;
        }
    }
    /**
     * Returns an indicator whether this action is blocked.
     * @see {@link #setAsBlocked(open.batoru.core.gameplay.actions.override.OverrideResult)}
     */
    public final boolean isBlocked() {
        return (flags & ActionFlag.BLOCKED) != 0;
    }
    /**
     * Returns attached override result which caused this action to be blocked.
     */
    public final OverrideResult getSourceOverrideResult() {
        return sourceOverrideResult;
    }
    /**
     * Sets new result associated with this action.
     */
    public final void setSourceOverrideResult(OverrideResult overrideResult) {
        sourceOverrideResult = overrideResult;
    }
    /**
     * A handler invoked on events of an action.
     */
    @FunctionalInterface
    public interface GameActionHandler {
        void handle();
    }
    /**
     * A method determining to create and add override actions based on input
     * character information owner and dispatched actions.
     * <p>
     * This method may produce a blocking effect.
     * 
     * @param roleOwner an owner of calling use of overrides
     * @param listEvents events associated with this action
     * @return true if blocks were set, false otherwise
     */
    public boolean applyActiveOverrideActions(Game.GamePlayerRole roleOwner,GameEvent... listEvents) {
        // this action may be blocked already, have a source override result
        // or be non-overridable
        if (isBlocked() || getSourceOverrideResult() != null
                || isNonOverridableAction()) return false;
        
        // The owner role and events decide which overrides apply. An empty result leaves the
        // action untouched.
        OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(roleOwner,this,listEvents);
        if (!overrideResult.isEmpty()) {
            setAsBlocked(overrideResult);
            return true;
        }
        return false;
    }

    
    /**
     * Sets this action as completed and, unless it is a child or mid-effect
     * action, updates constant abilities while the game is in progress.
     */
    public final void setAsCompleted() {
        if (isCompleted()) {
            Log.printMessage("!!!duplicate complete " + orderId);
            return;
        }
        
        // Child actions leave this update to their parent, and mid-effect actions skip it
        // entirely. Outside IN_PROGRESS it never runs.
        if (!isChildAction() && !isMidEffAction() && Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS)
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        
        // Handlers run before COMPLETED is set, so isCompleted() is still false inside them. The
        // list is dropped afterwards, and handlers added after completion never run.
        if (listHandlersCompleted != null) {
            listHandlersCompleted.forEach(GameActionHandler::handle);
            listHandlersCompleted = null;
        }
        
        flags |= ActionFlag.COMPLETED;
        // A child does not report to the queue. Its parent is reported when the completion handler
        // calls the parent's setAsCompleted.
        if (!isChildAction())
            Game.getCurrentGame().getActionQueue().completeAction(this);
    };
    /**
     * Returns an indicator whether this action reached completion.
     */
    public final boolean isCompleted() {
        return (flags & ActionFlag.COMPLETED) != 0;
    }
    /**
     * Clears the data table and state flags, marks this action as
     * non-overridable, drops the override result and attempts to re-enable
     * log event of this action instance.
     */
    public final void reset() {
        dataTable.clear();
        // Only the blocked, dispatched, completed, child and mid-effect bits are cleared. The
        // server, rule-process, non-mandatory and received-data flags survive a reset.
        flags &= ~(ActionFlag.BLOCKED | ActionFlag.DISPATCHED | ActionFlag.COMPLETED
                | ActionFlag.CHILD | ActionFlag.MID_EFFECT);
        // After a reset the action is non-overridable, so applyActiveOverrideActions returns false
        // and an unforced setAsBlocked completes it instead of blocking it.
        setAsNonOverridableAction();
        sourceOverrideResult = null;
        
        if (logEvent != null)
            FX.run(() -> logEvent.enable());
    }
    /**
     * Marks this action as one processed by rules processor.
     */
    public final void setAsRuleProcAction() {
        flags |= ActionFlag.RULE_PROC;
    }
    /**
     * Returns an indicator whether this action instance passed to rules processor
     * or not.
     */
    public final boolean isRuleProcAction() {
        return (flags & ActionFlag.RULE_PROC) != 0;
    }
    /**
     * Gets the execution order ID, assigned previously to this instance.
     */
    public final int getOrderId() {
        return orderId;
    }
    /**
     * Gets the data table carrying multiple return results of type T.
     * @see {@link #dispatch()}
     */
    public final DataTable<T> getDataTable() {
        return dataTable;
    }
    /**
     * Assigns a handler to be called once action has its {@link #dispatch()} called.
     */
    public final void setOnActionDispatched(GameActionHandler handler) {
        if (listHandlersDispatched == null)
            listHandlersDispatched = new ArrayList<>();
        
        listHandlersDispatched.add(handler);
    }
    /**
     * Assigns a handler to be called once action completes execution.
     */
    public final void setOnActionCompleted(GameActionHandler handler) {
        if (listHandlersCompleted == null)
            listHandlersCompleted = new ArrayList<>();
        
        listHandlersCompleted.add(handler);
    }
    /**
     * Assigns a handler to be called once action completes blocking.
     */
    protected final void setOnActionBlocked(GameActionHandler handler) {
        // Only one blocked handler is kept. A new one replaces the previous handler.
        handlerBlocked = handler;
    }
    /**
     * Assigns a handler to be called once action completes overriding.
     */
    public final void setOnActionOverridden(GameActionHandler handler) {
        // Only one overridden handler is kept. It runs only through callOnActionOverridden.
        handlerOverridden = handler;
    }
    /**
     * Calls a handler which resolves override events for this action.
     * <p>
     * This doesn't complete the action!
     */
    public final void callOnActionOverridden() {
        if (handlerOverridden != null) handlerOverridden.handle();
    }
    /**
     * Gets an indicator whether action has data received from linked server source after
     * sending a request for them.
     * @see {@link #requestData(int)}.
     * 
     * @return true if data arrived, false otherwise
     */
    public final boolean isDataReceived() {
        return (flags & ActionFlag.RECEIVED_DATA) != 0;    
    }
    /**
     * Sets a packet data to be used instead of requesting one from server.
     */
    public final void setReceivedPacketData(PacketParser pp) {
        ppReceived = pp;    
    }
    /**
     * Sends a session-wide packet request from desired object to a server
     * expecting at least 2 arguments to be present as packet's data.
     */
    public final void requestData() {
        requestData(2);    
    }
    /**
     * Sends a session-wide packet request from desired object to a server
     * with expected minimum arguments to be present as packet's data.
     * <p>
     * If packet data was set beforehand, it is used instead of sending a request.
     * 
     * @param minExpectedArgs number of arguments expected in packet data
     */
    public final void requestData(int minExpectedArgs) {
        requestMinExpectedArgs = minExpectedArgs;
        // The waiting indicator is shown only when the fake receiver is a SpecFakeGameReceiver,
        // and is cleared under the same condition once data arrives.
        if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver)
            FX.run(() -> UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(true));
        
        // A preset packet replaces the network request. Either way no request is sent; a packet
        // with too few arguments or a different order ID in argument 0 is just discarded.
        if (ppReceived != null) {
            if (ppReceived.getDataArgsNum() >= minExpectedArgs &&
                        ppReceived.getDataArgument(0).equals(String.valueOf(orderId)))
                internalOnDataReceived(ppReceived);
            else
                ppReceived = null;
            return;
        }
        
        try {
            GameSendActionAttempt attempt = new GameSendActionAttempt("RQ",this,getClass().getSimpleName());
            // Packets with the RQX token are redirected here until a matching one arrives.
            Player.getNetworkFrame().getGameReceiver().setCustomPacketRedirectByToken("RQX",(pp) -> {
                // Further packets are ignored once data has been accepted.
                if (isDataReceived())
                    return;
                else if (pp.getDataArgsNum() < 2)
                    return; // drop this packet
                
                // A child action compares argument 0 against the queue's last order instead of its
                // own orderId.
                if (pp.getDataArgsNum() >= minExpectedArgs && pp.getDataArgument(0).equals
                        (String.valueOf((!isChildAction() ? orderId : Game.getCurrentGame().getActionQueue().getLastOrder())))) {
                    // The redirect is stopped before the data is handled, so later RQX packets
                    // follow the receiver's normal route.
                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("RQX");
                    attempt.setReceivedPacketAsSatisfying();
                    internalOnDataReceived(pp);
                }
            });
            // Sent only after the redirect is registered, so a fast reply cannot arrive before the
            // handler exists.
            attempt.send();
        } catch (UnknownHostException ex) {
            // On this exception no request is sent and nothing waits for a reply.
            Log.printMessage(ex);
        }
    }
    /**
     * Internal method used to resolve arrived data for this action.
     * <p>
     * It first sets a flag and calls custom onDataReceived handler, then it calls
     * again the dispatch function to re-run execution.
     * @see {@link #onDataReceived(open.batoru.networking.PacketParser)}
     */
    private void internalOnDataReceived(PacketParser pp) {
        // Set on the calling thread before the FX hop, so the redirect guard drops any further
        // packets immediately.
        flags |= ActionFlag.RECEIVED_DATA;
        FX.run(() -> {
            if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver)
                UI.getTabGame().getFieldSceneOverlay().getGameControls().
                        setWaitingServerRequest(false);
            
            onDataReceived(pp);
            // dispatch() is entered a second time, on the FX thread, after onDataReceived has
            // consumed the packet. isDataReceived() is true during this run.
            dispatch();
        });
    }
    /**
     * Gets the minimum number of arguments expected in requested packet data.
     */
    public int getRequestMinExpectedArgs() {
        return requestMinExpectedArgs;
    }
    /**
     * Code executed when action receives data from a server.
     * 
     * @param pp parsed network packet
     */
    protected void onDataReceived(PacketParser pp) {};
}
