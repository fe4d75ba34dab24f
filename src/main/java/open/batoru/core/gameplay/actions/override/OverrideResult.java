/*
 * Resolves the override actions gathered for one source game action owned by a player role.
 * execThreadedActionOverride picks one override, directly when there is only one, or by queueing a
 * choice action built by prepareOverrideActionChoice. It then queues that override's action list
 * through execThreadedOverrideActionList, which reports an OverrideExecResult. Depending on that
 * result it re-queues the reset source action, queues a blocked fallback action, or retries once
 * with another mandatory override. On success it disables the source's log event and defers the
 * source's overridden callback until rule processing finishes.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionManualChoiceAbility;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.FieldData;
import open.batoru.game.GameField;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class OverrideResult
{
    /**
     * SUCCESS means every required action ran and the source is replaced; INTERRUPTED means a
     * mandatory action failed; INTERRUPTED_BLOCKED means an action was blocked by a result that
     * offers a fallback; DONT_BLOCK means the actions ran but the source action is still
     * re-queued.
     */
    public enum OverrideExecResult
    {
        SUCCESS, INTERRUPTED, INTERRUPTED_BLOCKED, DONT_BLOCK
    }


    /**
     * Kept in insertion order, so an index chosen by the player maps straight back to an entry
     * here, because the choice list is built by streaming this same list.
     */
    private final List<OverrideAction> overrideActions = new ArrayList<>();
    private OverrideAction currentOverrideAction;
    /**
     * Set when a queued action is blocked; it is the blocking action's own override result, whose
     * fallback action is then queued instead.
     */
    private OverrideResult previousBlockedOverrideResult;
    
    /**
     * Not assigned in this class; other instances read it when an action they queue is blocked and
     * this is that action's source override result.
     */
    public GameAction<?> blockedOverrideFallbackAction;
    
    private final Game.GamePlayerRole roleOwner;
    private final GameAction<?> sourceAction;
    
    
    
    public OverrideResult(Game.GamePlayerRole roleOwner, GameAction<?> sourceAction)
    {
        this.roleOwner = roleOwner;
        this.sourceAction = sourceAction;
    }
    
    
    
    /**
     * The source event is attached before storing, because later steps read its caller, id and
     * sources.
     */
    public void addOverrideAction(OverrideAction action, GameEvent sourceEvent)
    {
        action.setSourceEvent(sourceEvent);
        overrideActions.add(action);
    }
    
    /**
     * Read-only view over the live list, so later additions show through it.
     */
    public List<OverrideAction> getOverrideActions()
    {
        return Collections.unmodifiableList(overrideActions);
    }

    @Deprecated
    public void setCurrentOverrideAction(OverrideAction overrideAction)
    {
        this.currentOverrideAction = overrideAction;
    }
    
    public OverrideAction getCurrentOverrideAction()
    {
        return currentOverrideAction;
    }
    
    public GameAction<?> getSourceOriginalAction()
    {
        return sourceAction;
    }

    
    /**
     * Builds the integer choice action used when several overrides compete; with one or none, no
     * locations or border animations are prepared.
     */
    private GameAction<Integer> prepareOverrideActionChoice()
    {
        boolean allowSkip = false;
        Set<GameConst.CardLocation> sourceLocations;
        List<AnimationBorderIcon> aniBorders;
        if (overrideActions.size() > 1)
        {
            //Check to see if all the 'forced' override actions use alternatives or available skip if possible (flag bit 1)
            if (overrideActions.stream().anyMatch(overrideAction -> (overrideAction.getOverrideFlags() & OverrideActionList.OverrideFlag.NON_MANDATORY) == 0))
            {
                overrideActions.forEach(overrideAction -> overrideAction.setOverrideFlags(overrideAction.getOverrideFlags() & ~OverrideActionList.OverrideFlag.NON_MANDATORY));
            }
            else
                allowSkip = true;

            sourceLocations = new HashSet<>();
            aniBorders = new ArrayList<>();

            //Collect source locations for border animations while waiting for player override choice
            overrideActions.forEach(override -> {
                // An override highlights its own card's location when the owner controls its
                // ability, or the event caller's location when it is scoped to the caller;
                // otherwise it adds nothing.
                if (override.getSourceAbilityRC().getAbilityOwner() == this.roleOwner)
                    sourceLocations.add(override.getSourceAbilityRC().getSourceCardIndex().getLocation());
                else if (override.getOverrideScope() == OverrideAction.OverrideScope.CALLER)
                    sourceLocations.add(override.getSourceEvent().getCaller().getLocation());
            });
        }
        else
        {
            sourceLocations = null;
            aniBorders = null;
        }


        GameAction<Integer> action;
        //If actor player is AI, use simple integer choice
        if (PlayerControl.isChoosingPlayer(this.roleOwner))
            action = new ActionManualChoiceAbility(
                overrideActions.stream().map(OverrideAction::getSourceAbilityRC).toList(), allowSkip);
        else
            action = new ActionPlayerChoiceInteger();


        // Borders are created only when the choice is dispatched and are stored so the completion
        // handler can stop exactly those; locations without a zone are skipped.
        action.setOnActionDispatched(
            () -> {
                GameField.highlightPlayerField(this.roleOwner);

                //Add border animations on top of sources while waiting for player override choice
                if (sourceLocations != null)
                {
                    for (GameConst.CardLocation location : sourceLocations)
                    {
                        Zone zone = FieldData.getZoneByLocation(this.roleOwner, location);
                        if (zone == null)
                            continue;

                        AnimationBorderIcon aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.ACTIVATE);
                        aniBorder.play();
                        aniBorders.add(aniBorder);
                    }
                }
            }
        );
        action.setOnActionCompleted(
            () -> {
                GameField.highlightPlayerField(null);

                if (aniBorders != null)
                    AnimationBorderIcon.stopAll(aniBorders);
            }
        );

        action.treatAsMidEffAction();
        
        return action;
    }
    
    /**
     * Returns the first mandatory override other than the current one, or null if there is none.
     */
    @Deprecated
    private OverrideAction switchToFallbackAction()
    {
        List<OverrideAction> overrideFallbacks = overrideActions.stream()
            .filter(override ->
                override != currentOverrideAction &&
                (override.getOverrideFlags() & OverrideActionList.OverrideFlag.NON_MANDATORY) == 0)
            .toList();
            
        return overrideFallbacks.isEmpty() ? null : overrideFallbacks.getFirst();
    }
    
    
    
    public boolean isEmpty()
    {
        return overrideActions.isEmpty();
    }
    
    /**
     * Returns true when an override replaced the source or a blocked fallback was queued, and
     * false when the player skipped or the override did not succeed.
     */
    public boolean execThreadedActionOverride(CallbackGameAction callbackAction)
    {
        if (overrideActions.size() == 1)
            this.currentOverrideAction = overrideActions.getFirst();
        else
        {
            GameAction<Integer> actionChoice = prepareOverrideActionChoice();
            actionChoice.setCallbackAction(callbackAction);
            
            //Prompt player for override selection
            Game.getCurrentGame().getActionQueue().addAction(actionChoice);

            
            // The chosen index is read from the choice action's data table right after the action
            // is queued; -1 is the skip value.
            int chosenIndex = actionChoice.getDataTable().get();
            if (chosenIndex == -1) //Player opted to skip and not choose any of the override options
            {
                //Re-queue the original action unless it is an ability activation event
                if (overrideActions.getFirst().getActionEvent() != GameConst.GameEventId.ABILITY)
                {
                    sourceAction.reset();
                    Game.getCurrentGame().getActionQueue().addAction(sourceAction);
                }
                
                return false;
            }
            

            this.currentOverrideAction = overrideActions.get(chosenIndex);
        }
        
        
        OverrideActionList list = currentOverrideAction.prepareOverrideActionList(this);
        OverrideExecResult execResult = execThreadedOverrideActionList(list, callbackAction);
        if (execResult != OverrideExecResult.SUCCESS)
        {
            // DONT_BLOCK lets the override actions stand but still re-queues the reset source; the
            // check after this branch then returns false.
            if (execResult == OverrideResult.OverrideExecResult.DONT_BLOCK)
            {
                //Re-queue the original action unless it is an ability activation event
                if (currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY)
                {
                    sourceAction.reset();
                    Game.getCurrentGame().getActionQueue().addAction(sourceAction);
                }
            }
            else if (execResult == OverrideExecResult.INTERRUPTED_BLOCKED)
            {
                // Non-null here, because INTERRUPTED_BLOCKED is only returned after confirming the
                // blocking result has a fallback action.
                GameAction<?> action = previousBlockedOverrideResult.blockedOverrideFallbackAction;
                // The fallback is marked non-overridable before queueing; this path returns early
                // and skips the green flash and the deferred overridden callback.
                action.setAsNonOverridableAction();
                action.setCallbackAction(callbackAction);
                Game.getCurrentGame().getActionQueue().addAction(action);
                
                if (sourceAction.getLogEvent() != null)
                    FX.run(() -> sourceAction.getLogEvent().disable(currentOverrideAction.getSourceAbilityRC()));
                
                //Pass on the selected cardIndex
                ((DataTable) sourceAction.getDataTable()).add((CardIndex) action.getDataTable().get());
                
                return true;
            }
            else
            {
                // INTERRUPTED gets one retry with another mandatory override; if that run also
                // fails, the check below returns false with no further retry.
                OverrideAction fallbackAction = switchToFallbackAction();
                if (fallbackAction != null)
                {
                    this.currentOverrideAction = fallbackAction;
                    list = currentOverrideAction.prepareOverrideActionList(this);
                    execResult = execThreadedOverrideActionList(list, callbackAction);
                }
                else
                {
                    //Re-queue the original action unless it is an ability activation event
                    if (currentOverrideAction.getActionEvent() != GameConst.GameEventId.ABILITY)
                    {
                        sourceAction.reset();
                        Game.getCurrentGame().getActionQueue().addAction(sourceAction);
                    }
                }
            }

            if (execResult != OverrideExecResult.SUCCESS)
                return false;
        }

        // Log updates run on the FX thread.
        if (sourceAction.getLogEvent() != null)
            FX.run(() -> sourceAction.getLogEvent().disable(currentOverrideAction.getSourceAbilityRC()));


        //Flash green effect on lifecloth zone if taking damage is completely avoided
        if (currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.DAMAGE
            || currentOverrideAction.getSourceEvent().getId() == GameConst.GameEventId.CRUSH)
        {
            Platform.runLater(() ->
                UI.getTabGame().getFieldScene().getGameField()
                    .getPlayerFieldByRole(this.roleOwner).getLifeClothZone()
                    .flashZoneMesh(Color.GREEN));
        }

        //Wait until all rule actions have been processed
        Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
            sourceAction.callOnActionOverridden();

            //Resolve any waiting 'when' ability effects
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        });

        return true;

    }
    
    /**
     * Queues each action of the list in order with the shared callback and checks its state right
     * after queueing, stopping at the first blocked-with-fallback action or failed mandatory
     * action.
     */
    private OverrideExecResult execThreadedOverrideActionList(OverrideActionList list, CallbackGameAction callbackAction)
    {
        for (int i=0; i < list.getTotalActions(); i++)
        {
            GameAction<?> action = list.getAction(i, 0);

            //Use any abilities/sourceCardIndexes forwarded from a source EVENT,
            //otherwise, use the same source that this OverrideAction originated from
            action.setSourceAbility(list.shouldPreserveSources() ? list.getSourceEvent().getSourceAbility() :
                currentOverrideAction.getSourceAbilityRC());
            action.setSourceCardIndex(list.shouldPreserveSources() ? list.getSourceEvent().getSourceCardIndex() :
                currentOverrideAction.getSourceAbilityRC().getSourceCardIndex());
            action.setSourceCost(list.getSourceEvent().getSourceCost());

            // Every action except the last is marked mid-effect; for a three-action list, indexes
            // 0 and 1 are marked and index 2 is not.
            if (i != list.getTotalActions()-1)
                action.treatAsMidEffAction();

            action.setCallbackAction(callbackAction);
            Game.getCurrentGame().getActionQueue().addAction(action);

            // A blocked action without a fallback is not a stop by itself; it falls through to the
            // success check.
            if (action.isBlocked())
            {
                this.previousBlockedOverrideResult = action.getSourceOverrideResult();
                
                if (this.previousBlockedOverrideResult.blockedOverrideFallbackAction != null)
                    return OverrideExecResult.INTERRUPTED_BLOCKED;
            }
            
            // A failed non-mandatory action is tolerated, while a failed mandatory action stops
            // the remaining actions.
            if (!action.isNonMandatoryAction() && !action.isSuccessful())
                return OverrideExecResult.INTERRUPTED;
            
        }

        //Since in all likelihood there is only one action in forwarding situations, just get the first one
        if (list.shouldPreserveSources() && list.getAction(0) != null &&
            list.getAction(0).getDataTable().get() instanceof CardIndex cardIndex)
        {
            ((DataTable) sourceAction.getDataTable()).add(cardIndex);
        }

        // The current override's DONT_BLOCK flag alone decides between SUCCESS and DONT_BLOCK once
        // all actions have passed.
        return (currentOverrideAction.getOverrideFlags() & OverrideActionList.OverrideFlag.DONT_BLOCK) == 0
            ? OverrideExecResult.SUCCESS
            : OverrideExecResult.DONT_BLOCK;
    }
    
}
