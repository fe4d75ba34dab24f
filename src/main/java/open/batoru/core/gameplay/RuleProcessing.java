package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionEffectDecideLifeBurst;
import open.batoru.core.gameplay.actions.ActionEffectManualDecideLifeBurst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionForceTurnEnd;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.actions.ActionRefresh;
import open.batoru.core.gameplay.actions.ActionShuffleDeck;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.events.EventRefresh;
import open.batoru.game.FieldZone;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneCheck;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 *
 * Class implementation of <code>rule processing (RP)</code> in the game.
 * Rule processing is the set of automatic checks of the game state
 * that are not triggered directly by a player nor a card.
 * <p></p>
 * Each check queues actions when it finds something to fix.
 * Once those actions complete, rule processing runs again until no check queues anything.
 */
public class RuleProcessing implements Disposable
{
    /**
     * Handlers called in FIFO order once rule processing has finished.
     */
    private final ConcurrentLinkedQueue<Runnable> handlers;

    /**
     * The actions inside the action queue that are used for rule proc.
     */
    private final List<GameAction<?>> ruleProcActions;

    /**
     * Current step of <code>processLRIGValuesExceed()</code> per player.
     * <p></p>
     * Use this to prevent processing infinite loop as we modify the attr values here.
     */
    private final Map<Game.GamePlayerRole, Integer> stepLRIGCheckValuesExceed;

    /**
     * <code>processLRIGValuesExceed()</code> cached SIGNI levels, used to detect level changes.
     * <p></p>
     * Use this to prevent processing infinite loop.
     */
    private final Map<CardIndex, Integer> cacheLRIGCheckSIGNILevels;

    /**
     * Cost lists waiting to be paid.
     * <p></p>
     * They are added to the action queue during rule processing,
     * and rule processing waits until all of them are handled
     * (<code>this.waitingCosts == 0</code>).
     */
    private final List<AbilityCostList> costLists;

    /**
     * Number of costs to be resolving before rerunning rule processing.
     * We wait for all of them before actually rerunning RP.
     */
    private int waitingCosts;

    /**
     * Whether an effect has been activated from the costs of {@link #costLists}.
     */
    private boolean wasEffectActivatedByWaitingCosts;

    public RuleProcessing()
    {
        // A concurrent queue lets handlers be added while process() is draining it.
        this.handlers = new ConcurrentLinkedQueue<>();
        this.ruleProcActions = new ArrayList<>();
        // A missing entry for a role means step 0.
        this.stepLRIGCheckValuesExceed = new EnumMap<>(Game.GamePlayerRole.class);
        this.cacheLRIGCheckSIGNILevels = new HashMap<>();
        this.costLists = new ArrayList<>();
    }

    /**
     * Run rule processing.
     * <p></p>
     * If rule processing actions are still pending, it will not start another
     * RP and immediately return <code>void</code>.
     *
     * @see #setOnRuleProcessingFinished(Runnable) 
     */
    public synchronized void process()
    {
        // Rule processing actions are still pending
        if(!this.ruleProcActions.isEmpty())
        {
            // setRuleProcActionAsComplete calls process() again once the last pending action
            // completes, so returning here does not lose the pass.
            return;
        }

        Log.printMessage(">>> rule processing");
        // Each check runs for the turn player first, then the opponent. A check returns false once
        // it has queued actions, and && stops the chain there, so later checks wait for the pass
        // that follows completion of every queued action.
        final Game.GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
        final Game.GamePlayerRole turnPlayerOpponent = Game.getCurrentGame().getGameRules().getTurnPlayerOpponent();

        // Checks run in this order and stop at the first one that queues actions.
        if(this.processZeroPowerSIGNI(turnPlayer) && this.processZeroPowerSIGNI(turnPlayerOpponent)

         && this.processLRIGValuesExceed(turnPlayer) && this.processLRIGValuesExceed(turnPlayerOpponent)

         && this.processOrphanedUnderCards(turnPlayer) && this.processOrphanedUnderCards(turnPlayerOpponent)

         && this.processLifeBurst(turnPlayer) && this.processLifeBurst(turnPlayerOpponent)
         && this.processRefresh(turnPlayer) && this.processRefresh(turnPlayerOpponent)

         && this.processKeys(turnPlayer) && this.processKeys(turnPlayerOpponent)

         && this.processSIGNINumLimits(turnPlayer) && this.processSIGNINumLimits(turnPlayerOpponent)

         && this.processLRIGTypeConflicts(turnPlayer) && this.processLRIGTypeConflicts(turnPlayerOpponent))
        {
            // Confirm that no ruleProcAction is added.
            if(this.ruleProcActions.isEmpty() && this.waitingCosts == 0)
            {
                // Process the accumulated handlers once this process ended
                if(!this.handlers.isEmpty())
                {
                    // poll() removes each handler, so each runs once. Handlers added while
                    // draining, even by a handler, run in this same loop.
                    Runnable handler;
                    while((handler = this.handlers.poll()) != null)
                    {
                        handler.run();
                    }

                    Log.printMessage(">>> handled");
                }

                // Tell the IdleStateCoordinator that rule processing is complete.
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
            }
        }
        else
        {
            // A check queued actions. The coordinator stays busy until a pass ends with nothing
            // queued and no costs waiting.
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
        }
    }

    /**
     * SIGNI with 0 or less power are banished, if they can be banished.
     *
     * @return <code>true</code> if already processed.
     *         <code>false</code> if sent ActionBanish to processing stack
     */
    private boolean processZeroPowerSIGNI(Game.GamePlayerRole rolePlayer)
    {
        // Banishes from all zones are collected first so they go out as one at-once batch.
        final List<ActionBanish> cacheActions = new ArrayList<>();
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);

        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if(FieldZone.isOccupied(zoneSIGNI))
            {
                // System understands that only the top card of a SIGNI zone is the identity of the SIGNI.
                final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                // A non-SIGNI on top of a SIGNI zone is never banished here.
                if(!CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType()))
                {
                    continue;
                }
                // A SIGNI is banished only with power 0 or less, a CAN_BE_BANISHED result of OK,
                // and no TEMPORARY_CARD_REMOVAL state.
                if(cardIndex.getIndexedInstance().getPower().getValue() <= 0 &&
                        cardIndex.getIndexedInstance().getRCRegistry().
                                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED).
                                check(cardIndex) == RuleCheck.RuleCheckState.OK
                && !cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.TEMPORARY_CARD_REMOVAL))
                {
                    final ActionBanish action = new ActionBanish(cardIndex);
                    cacheActions.add(action);
                }
            }
        }

        // Apply actions
        if(!cacheActions.isEmpty())
        {
            this.addActions(cacheActions);
            return false;
        }
        return true;
    }

    /**
     * Trashes SIGNI while any SIGNI level is above the LRIG's level
     * or the SIGNI limit sum is above the LRIG's limit.
     *
     * @return <code>true</code> if already processed.
     *         <code>false</code> if sent ActionTrash to processing stack
     */
    private boolean processLRIGValuesExceed(Game.GamePlayerRole rolePlayer)
    {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);

        // Level and limit come from the top card of the LRIG zone.
        final int level = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue();
        final double limit = field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLimit().getValue();

        // Matches own SIGNI starting one level above the LRIG. For example, an LRIG at level 3
        // gives a lower bound of 4.
        final TargetFilter filterLevelExceed = new TargetFilter(
                TargetFilter.TargetHint.TRASH, rolePlayer).own().SIGNI().withLevel(level+1, 0);
        // Either overflow starts or continues the stepped trashing.
        if(field.getSIGNILimitSum() > limit || filterLevelExceed.getValidTargetsCount(true) > 0)
        {
            // The step is kept per player across passes. Each pass trashes at most one SIGNI and
            // returns false, and the next pass resumes at the stored step. Step 0 trashes SIGNI
            // above the LRIG level, step 1 trashes SIGNI whose level changed since caching, and
            // step 2 trashes any own SIGNI.
            int step = this.stepLRIGCheckValuesExceed.getOrDefault(rolePlayer, 0);
            switch(step)
            {
                case 0: // SIGNI level above the LRIG level
                    // First cache the SIGNI level values
                    for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
                    {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                        if(FieldZone.isOccupied(zoneSIGNI))
                        {
                            final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                            // Only the first level seen is stored, so later passes compare against
                            // the level the SIGNI had when this procedure first met it, not
                            // against the previous pass.
                            if(this.cacheLRIGCheckSIGNILevels.get(cardIndex) == null)
                            {
                                this.cacheLRIGCheckSIGNILevels.
                                        put(cardIndex, cardIndex.getIndexedInstance().getLevel().getValue());
                            }
                        }
                    }

                    // Trash one SIGNI whose level is above the LRIG level
                    if(filterLevelExceed.getValidTargetsCount() > 0)
                    {
                        final GameAction<CardIndex> actionChoice;
                        // The choosing player picks exactly one card through manual targeting.
                        // Otherwise ActionPlayerChoiceCard makes the pick.
                        if(PlayerControl.isChoosingPlayer(rolePlayer))
                        {
                            actionChoice = new ActionManualTargetCard(
                                    1,1, filterLevelExceed, null,
                                    AbilityConst.ChoiceLogic.DEFAULT);
                        }
                        else
                        {
                            actionChoice = new ActionPlayerChoiceCard(filterLevelExceed);
                        }
                        // The player's field is highlighted while the choice is pending and
                        // cleared on completion.
                        actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                        actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                        this.addAction(actionChoice);
                        // The trash is constructed without a card and follows the choice in the
                        // queue.
                        this.addAction(new ActionTrash());
                        return false;
                    }
                    else
                    {
                        // Advancing the step and falling through lets the next step run in this
                        // same call instead of waiting for another pass.
                        this.stepLRIGCheckValuesExceed.put(rolePlayer, step + 1);
                    }

                // fall-through
                case 1: // SIGNI levels changed since they were cached
                    final DataTable<CardIndex> dataLevelChanged = new DataTable<>();

                    // Check if SIGNI levels changed.
                    for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
                    {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                        if(FieldZone.isOccupied(zoneSIGNI))
                        {
                            final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                            // SIGNI that entered after the levels were cached have no entry and
                            // never count as changed.
                            if(this.cacheLRIGCheckSIGNILevels.get(cardIndex) != null
                            && !Objects.equals(cardIndex.getIndexedInstance().getLevel().getValue(), this.cacheLRIGCheckSIGNILevels.get(cardIndex)))
                            {
                                dataLevelChanged.add(cardIndex);
                            }
                        }
                    }

                    // Confirm dataLevelChanged.size() > 0
                    if(!dataLevelChanged.isEmpty())
                    {
                        final TargetFilter filterLevelChanged = new TargetFilter(
                                TargetFilter.TargetHint.TRASH, rolePlayer).own().SIGNI().match(dataLevelChanged);

                        final GameAction<CardIndex> actionChoice;
                        if(PlayerControl.isChoosingPlayer(rolePlayer))
                        {
                            actionChoice = new ActionManualTargetCard(
                                    1,1, filterLevelChanged, null,
                                    AbilityConst.ChoiceLogic.DEFAULT);
                        }
                        else
                        {
                            actionChoice = new ActionPlayerChoiceCard(filterLevelChanged);
                        }
                        actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                        actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                        this.addAction(actionChoice);
                        this.addAction(new ActionTrash());
                        return false;
                    }
                    else
                    {
                        this.stepLRIGCheckValuesExceed.put(rolePlayer, step + 1);
                    }

                // fall-through
                case 2: // Still exceeding - trash any own SIGNI
                    if(field.getSIGNICount(true) > 0)
                    {
                        final TargetFilter filterTrashGeneric = new TargetFilter(
                                TargetFilter.TargetHint.TRASH, rolePlayer).own().SIGNI();

                        final GameAction<CardIndex> actionChoice;
                        if(PlayerControl.isChoosingPlayer(rolePlayer))
                        {
                            actionChoice = new ActionManualTargetCard(
                                    1,1, filterTrashGeneric, null,
                                    AbilityConst.ChoiceLogic.DEFAULT);
                        }
                        else
                        {
                            actionChoice = new ActionPlayerChoiceCard(filterTrashGeneric);
                        }
                        actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                        actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                        this.addAction(actionChoice);
                        this.addAction(new ActionTrash());
                        return false;
                    }
                    else
                    {
                        // No SIGNI is left to trash, so the step is reset and the check reports
                        // done; a later pass starts again from step 0.
                        this.stepLRIGCheckValuesExceed.remove(rolePlayer);
                    }
                    break;

                default:
                    return true;
            }
        }
        else
        {
            // Nothing exceeds any more, so the next overflow starts from step 0 with a fresh
            // cache. Only cache entries whose current owner is this player are dropped.
            this.stepLRIGCheckValuesExceed.remove(rolePlayer);
            // Clean the cache whenever this rule procedure finished.
            this.cacheLRIGCheckSIGNILevels.entrySet().
                    removeIf(set -> set.getKey().getCurrentOwnerSafe() == rolePlayer);
        }

        return true;
    }

    /**
     * Trashes (or excludes) cards left in SIGNI zones that no longer belong there.
     *
     * @return <code>true</code> if already processed.
     *         <code>false</code> if sent ActionTrash to processing stack
     */
    private boolean processOrphanedUnderCards(Game.GamePlayerRole rolePlayer)
    {
        final List<TransientCardGameAction> cacheActions = new ArrayList<>();

        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);
        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

            if(zoneSIGNI.getTopCard() != null)
            {
                final CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();

                // Walk the zone's card list backwards
                for(int i = zoneSIGNI.getTotalCards() - 1; i >= 0; i--)
                {
                    final CardIndex cardIndex = zoneSIGNI.getZoneCardList().get(i).getCardIndex();

                    // Remove the card if the zone is hidden,
                    // or if it isn't a zone card and one of these holds:
                    if(!zoneSIGNI.getNode().isVisible() ||

                            cardIndex.getUnderType().underCategory != GameConst.CardUnderCategory.ZONE && (

                            // The card or its top card is flagged with state 256
                            cardIndex.getIndexedInstance() != null &&
                            cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME) ||
                            cardIndexTop.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME) ||

                            // The top card is a zone card and this card isn't under it
                            cardIndexTop.getUnderType().underCategory == GameConst.CardUnderCategory.ZONE &&
                            cardIndex.getUnderType().underCategory != GameConst.CardUnderCategory.UNDER ||

                            // The top card isn't a SIGNI
                            !CardConst.CardType.isSIGNI(cardIndexTop.getCardReference().getType()) ||

                            // A non-SIGNI card that isn't the top card has no under type
                            cardIndex != cardIndexTop && cardIndex.getUnderType() == GameConst.CardUnderType.NONE &&
                            !CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType())))
                    {
                        // Cards flagged IS_CRAFT are excluded instead of trashed. A card with no
                        // indexed instance is always trashed.
                        cacheActions.add(cardIndex.getIndexedInstance() != null &&
                                cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT)
                                ? new ActionExclude(cardIndex) : new ActionTrash(cardIndex));
                    }
                }
            }
        }

        // If verified there are cards to discard, process them at once without any interruption
        if(!cacheActions.isEmpty())
        {
            // All removals found in this player's zones go out as one at-once batch.
            this.addActions(cacheActions);
            return false;
        }
        return true;
    }

    /**
     * Puts check zone cards flagged with state 256 into the ener zone
     * and lets the player decide the Life Bursts of cards flagged with state 128.
     * <p></p>
     * Once the check zone has nothing left to handle, the pending cost lists are queued for payment.
     *
     * @return <code>true</code> if already processed.
     *         <code>false</code> if sent actions to the processing stack.
     */
    private boolean processLifeBurst(Game.GamePlayerRole rolePlayer)
    {
        final List<ActionPutInEner> cacheActions = new ArrayList<>();
        final List<CardIndex> cacheUndecidedLBCards = new ArrayList<>();
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);
        final ZoneCheck zoneCheck = field.getCheckZone();

        for(int i = zoneCheck.getTotalCards() - 1; i >= 0; i--)
        {
            final CardIndex cardIndex = zoneCheck.getZoneCardList().get(i).getCardIndex();
            // A card flagged KILL_ME goes to the ener zone even if its Life Burst is also
            // undecided.
            if(cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.KILL_ME))
            {
                cacheActions.add(new ActionPutInEner(cardIndex));
            }
            else if(cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.UNDECIDED_LIFEBURST))
            {
                cacheUndecidedLBCards.add(cardIndex);
            }
        }

        // Costs are queued only once this player's check zone has nothing left to handle. The cost
        // lists are shared by both players, so whichever call first finds its check zone clear
        // queues all of them, and the turn player's call runs first.
        if(cacheActions.isEmpty() && cacheUndecidedLBCards.isEmpty())
        {
            // Nothing left in the check zone, queue the pending cost payments
            if(!this.costLists.isEmpty())
            {
                // The count is set before the pay actions are queued. markCostAsHandled counts it
                // down, and process() won't mark idle while it is above zero.
                this.waitingCosts = this.costLists.size();
                for(AbilityCostList costList : this.costLists)
                {
                    this.addAction(new ActionPayCost(costList));
                }
                // Cleared so the same lists aren't queued again by the opponent's call or by the
                // next pass.
                this.costLists.clear();
                return false;
            }
            return true;
        }

        if(!cacheActions.isEmpty())
        {
            // Ener moves for the whole check zone go out as one batch, queued before the Life
            // Burst decision.
            this.addActions(cacheActions);
        }

        // All undecided cards go into a single decision action.
        if(!cacheUndecidedLBCards.isEmpty())
        {
            final GameAction<Integer> actionDecideLB;
            if(PlayerControl.isChoosingPlayer(rolePlayer))
            {
                actionDecideLB = new ActionEffectManualDecideLifeBurst(cacheUndecidedLBCards);
            }
            else
            {
                actionDecideLB = new ActionEffectDecideLifeBurst(rolePlayer, cacheUndecidedLBCards);
            }
            this.addAction(actionDecideLB);
        }

        return false;
    }

    /**
     * Adds a cost list to be paid during rule processing.
     * <p></p>
     * Rule processing will be continued only if all costs here are resolved.
     *
     * @param costList the ability costs to pay
     */
    public void addCostList(AbilityCostList costList)
    {
        // Clear the forced mandatory state of the costs
        costList.setForcedMandatoryState(false);

        // Not queued here. processLifeBurst queues all pending lists together.
        this.costLists.add(costList);
    }

    /**
     * Mark one of the waiting costs as handled.
     * Once all waiting costs are handled, rule processing or the waiting effects continue.
     *
     * @param wasEffectActivated whether an effect has been activated by this cost
     */
    public void markCostAsHandled(boolean wasEffectActivated)
    {
        // Calls made while nothing is waiting are ignored, which keeps the counter from going
        // below zero.
        if(this.waitingCosts <= 0) return;

        // Remember if any of the costs has activated an effect
        if(wasEffectActivated)
        {
            // The flag stays set for the rest of the batch, so one activating cost is enough.
            this.wasEffectActivatedByWaitingCosts = true;
        }

        // Only the last handled cost decides what runs next.
        if(--this.waitingCosts == 0)
        {
            // Resolve the waiting effects if one was activated and the effect processor is idle,
            // otherwise run rule processing again
            if(this.wasEffectActivatedByWaitingCosts &&
               Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle())
            {
                // Waiting effects are resolved only while the effect processor is idle. In every
                // other case rule processing runs again.
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
            else
            {
                this.process();
            }

            // Reset after either path so the next batch starts clean.
            this.wasEffectActivatedByWaitingCosts = false;
        }
    }

    /**
     * <p>Process Refresh</p>
     * If a player has no cards in their deck but has cards in their trash, they must refresh,
     * unless a rule check blocks it.
     * <ul>
     *         <li>The refresh is done and the deck is shuffled.</li>
     *         <li>Then, unless an override action is chosen, one life cloth is trashed
     *         if the player has any and the rule check requires it.</li>
     * </ul>
     *
     * @return <code>true</code> if <code>rule processing</code> can be continued
     */
    private boolean processRefresh(Game.GamePlayerRole rolePlayer)
    {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);
        final ZoneDeck zoneDeck = field.getDeckZone(Deck.DeckType.MAIN);
        final ZoneDeck zoneTrash = field.getTrashZone(Deck.DeckType.MAIN);

        // A refresh happens only with an empty main deck and a non-empty trash.
        if(!zoneDeck.getZoneCardList().isEmpty() ||
            zoneTrash.getZoneCardList().isEmpty())
        {
            return true;
        }

        // Check CAN_REFRESH and see if result BLOCK.
        if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
                getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_REFRESH).
                check(rolePlayer) == RuleCheck.RuleCheckState.BLOCK)
        {
            return true;
        }

        // Count the refreshes of the turn player
        if(rolePlayer == Game.getCurrentGame().getGameRules().getTurnPlayer())
        {
            // Counted before anything is queued. addAsLastRefreshAction reads this count to decide
            // whether the turn ends.
            Game.getCurrentGame().getGameRules().incrementTurnPlayerRefreshesCount();
        }

        final ActionRefresh actionRefresh = new ActionRefresh(rolePlayer);

        // Refresh, then shuffle the deck
        this.addAction(actionRefresh);
        this.addAction(new ActionShuffleDeck(rolePlayer, -1, Deck.DeckPosition.TOP));

        // Look for actions overriding the refresh
        final EventRefresh eventRefresh = new EventRefresh(rolePlayer);
        // Overrides are looked up after the refresh and the shuffle are queued, so those two run
        // whatever the override outcome.
        final OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(
                rolePlayer, actionRefresh, eventRefresh);
        if(overrideResult.isEmpty())
        {
            this.callDefaultRefreshBehavior(field, rolePlayer, eventRefresh);
        }
        else
        {
            // Only the first active override is offered.
            final OverrideAction overrideAction = overrideResult.getOverrideActions().getFirst();
            overrideResult.setCurrentOverrideAction(overrideAction);

            // Prepare the choice actions and only invoke the default refresh behavior if the choice is not successful.
            final OverrideActionList list = overrideAction.prepareOverrideActionList(overrideResult);
            // The action at (0,0) is the choice. If it succeeds, the action at (1,0) takes the
            // place of the life cloth trash; if it fails, the default behavior runs.
            final GameAction<?> actionChoice = list.getAction(0,0);
            actionChoice.setOnActionCompleted(() ->
            {
                if(actionChoice.isSuccessful())
                {
                    // Continue with the override action
                    this.addAsLastRefreshAction(list.getAction(1,0), eventRefresh);
                }
                else
                {
                    this.callDefaultRefreshBehavior(field, rolePlayer, eventRefresh);
                }

            });
            this.addAction(actionChoice);
        }

        // Always false once a refresh is queued, which ends this pass.
        return false;
    }

    private void callDefaultRefreshBehavior(PlayerField field, Game.GamePlayerRole rolePlayer, EventRefresh event)
    {
        // Trash 1 life cloth if the player has any and the rule check requires it,
        // otherwise just process the refresh abilities
        if(!field.getLifeClothZone().getZoneCardList().isEmpty() &&
           Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
                             getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_TRASH_LC_ON_REFRESH).
                              check(rolePlayer) == RuleCheck.RuleCheckState.OK)
        {
            final ActionTrash actionTrash = new ActionTrash();
            this.addAsLastRefreshAction(actionTrash, event);
        }
        else
        {
            // With no life cloth to trash, the refresh abilities are processed right away instead
            // of after an action completes.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
        }
    }

    /**
     * Adds the last action of a refresh. Refresh abilities are processed after it,
     * unless the turn player has refreshed twice or more, which forces the turn to end.
     */
    private void addAsLastRefreshAction(GameAction<?> action, EventRefresh event)
    {
        // Below GAME_REFRESH_MAX_TURN refreshes, the refresh abilities run when the action
        // completes.
        if(Game.getCurrentGame().getGameRules().getTurnPlayerRefreshesCount() < GameConst.GAME_REFRESH_MAX_TURN)
        {
            // Process the refresh abilities once the action completes
            action.setOnActionCompleted(() ->
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event));
            this.addAction(action);
        }
        else
        {
            // The turn player refreshed again, force the turn to end.
            Game.getCurrentGame().getActionQueue().processAtOnce(() ->
            {
                // The last action and the forced turn end go in one at-once batch. Refresh
                // abilities are not processed on this path.
                this.addAction(action);
                this.addAction(new ActionForceTurnEnd());
            });
        }
    }

    /**
     * Forces the player to control a number of keys
     * equal or lower to the <code>MAX_ALLOWED_KEYS</code> rule value.
     *
     * @param rolePlayer the player to process checks
     * @return <code>true</code> if target player doesn't have more keys than allowed on the field.
     */
    private boolean processKeys(Game.GamePlayerRole rolePlayer)
    {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);

        // No keys means there is nothing to check, whatever the allowed maximum is.
        if(field.getKeyZone().getTotalCards() == 0) return true;

        int max = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
                getRuleValue(PlayerRuleCheckRegistry.PlayerRuleValueType.MAX_ALLOWED_KEYS).getValue();
        // Zero or negative means the player is within the limit. For example, 3 keys with a
        // maximum of 1 gives 2 to trash.
        int numToTrash = field.getKeyZone().getTotalCards() - max;

        if(numToTrash > 0)
        {
            // Keys flagged ENTERED_FIELD_ATONCE can't be picked.
            final TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).own().
                    key().not(new TargetFilter().withState(GameConst.CardStateFlag.ENTERED_FIELD_ATONCE));
            final DataTable<CardIndex> data = filter.getExportedData(true);
            // A single candidate is trashed directly, without a choice.
            if(data.size() == 1)
            {
                this.addAction(new ActionTrash(data.get()));
            }
            else
            {
                final GameAction<CardIndex> actionChoice;
                if(PlayerControl.isChoosingPlayer(rolePlayer))
                {
                    actionChoice = new ActionManualTargetCard(
                            numToTrash, numToTrash, filter, null,
                            AbilityConst.ChoiceLogic.DEFAULT);
                }
                else
                {
                    actionChoice = new ActionPlayerChoiceCard(filter);
                }
                actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                this.addAction(actionChoice);

                // One ActionTrash is queued per key to pick. Each is constructed without a card
                // and follows the choice.
                for(int i = 0; i < numToTrash; i++)
                {
                    this.addAction(new ActionTrash());
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Processes the SIGNI number limits: more than one SIGNI stacked in a zone,
     * more SIGNI than allowed on the field, and more accessories attached
     * to a SIGNI than allowed.
     *
     * @return <code>true</code> if no limit is exceeded.
     */
    private boolean processSIGNINumLimits(Game.GamePlayerRole rolePlayer)
    {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);

        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if(ZoneSIGNI.isOccupied(zoneSIGNI))
            {
                // The top card is captured before the choice so that the completion callback can
                // tell whether the trashed card was the top card.
                final CardIndex cardIndexTop = zoneSIGNI.getTopCard().getCardIndex();

                // More than one card without under type in this zone: trash one of them
                TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).
                                      own().fromLocation(zoneSIGNI.getZoneLocation()).
                                      withUnderType(GameConst.CardUnderType.NONE);
                // Two or more cards with under type NONE in one zone means SIGNI are stacked. One
                // of them is trashed per pass.
                if(filter.getValidTargetsCount(true) > 1)
                {
                    final GameAction<CardIndex> actionChoice;
                    if(PlayerControl.isChoosingPlayer(rolePlayer))
                    {
                        actionChoice = new ActionManualTargetCard(
                                1, 1, filter, null,
                                AbilityConst.ChoiceLogic.DEFAULT);
                    }
                    else
                    {
                        actionChoice = new ActionPlayerChoiceCard(filter);
                    }
                    actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                    actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                    this.addAction(actionChoice);

                    // Since trashing the top SIGNI might alter the order of the existing under-cards
                    // of the receiving zone, by affecting the next zone getTopCard() getter behavior,
                    // wait until the action has done its thing and everything is updated

                    ActionTrash actionTrash = new ActionTrash();
                    actionTrash.setOnActionCompleted(() ->
                    {
                        // This is a reference comparison. Only a trash of the captured top card
                        // refreshes the zone.
                        if(actionTrash.getCardIndex() == cardIndexTop)
                        {
                            Game.getCurrentGame().getGameRules().getEffectProcessor().
                                    // Refresh the zone after the constant effects have been updated
                                                    addConstantUpdatePostProcessingJob(() -> FX.run(() ->
                            {
                                zoneSIGNI.resetListeners();
                                zoneSIGNI.updateZone(null);
                            }));
                        }
                    });
                    this.addAction(actionTrash);
                    // Stops at the first stacked zone. Other zones and the remaining limits wait
                    // for the next pass.
                    return false;
                }
            }
        }

        // SIGNI max rule check
        int max = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).
                getRuleValue(PlayerRuleCheckRegistry.PlayerRuleValueType.MAX_ALLOWED_SIGNI).getValue();
        // For example, 4 SIGNI with a maximum of 3 gives 1 to pick and trash.
        int numToTrash = field.getSIGNICount(true) - max;
        if(numToTrash > 0)
        {
            final TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).own().SIGNI();
            final GameAction<CardIndex> actionChoice;
            if(PlayerControl.isChoosingPlayer(rolePlayer))
            {
                actionChoice = new ActionManualTargetCard(
                        numToTrash, numToTrash, filter, null,
                        AbilityConst.ChoiceLogic.DEFAULT);
            }
            else
            {
                actionChoice = new ActionPlayerChoiceCard(filter);
            }
            actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
            actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
            this.addAction(actionChoice);

            for(int i = 0; i < numToTrash; i++)
            {
                this.addAction(new ActionTrash());
            }
            return false;
        }

        // SIGNI attach accessory rule check
        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if(FieldZone.isOccupied(zoneSIGNI))
            {
                final TargetFilter filter = new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).
                                            own().fromLocation(zoneSIGNI.getZoneLocation()).
                                            withUnderType(GameConst.CardUnderType.ATTACHED_ACCESSORY);
                int current = filter.getValidTargetsCount(true);
                // Zones without accessories are skipped before the maximum is read.
                if(current == 0) continue;

                // The maximum comes from the top SIGNI's own rule value, so it can differ per
                // zone.
                max = zoneSIGNI.getTopCard().getCardIndex().getIndexedInstance().getRCRegistry().
                                getRuleValue(CardRuleCheckRegistry.CardRuleValueType.MAX_ATTACH_ACCESSORY).getValue();
                numToTrash = current - max;
                if(numToTrash > 0)
                {
                    final GameAction<CardIndex> actionChoice;
                    if(PlayerControl.isChoosingPlayer(rolePlayer))
                    {
                        actionChoice = new ActionManualTargetCard(
                                numToTrash,numToTrash, filter, null,
                                AbilityConst.ChoiceLogic.DEFAULT);
                    }
                    else
                    {
                        actionChoice = new ActionPlayerChoiceCard(filter);
                    }
                    actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                    actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                    this.addAction(actionChoice);

                    for(int i = 0; i < numToTrash; i++)
                    {
                        this.addAction(new ActionTrash());
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * SIGNI whose LRIG type doesn't match the center LRIG are trashed.
     * Assist LRIG with the same LRIG types as the center LRIG, or both assist LRIG
     * sharing the same LRIG types, must be trashed too.
     *
     * @return <code>true</code> if the LRIG Center LRIG matches LRIG Assists
     * OR a SIGNI was trashed due to not matching.
     */
    private boolean processLRIGTypeConflicts(Game.GamePlayerRole rolePlayer)
    {
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(rolePlayer);
        final CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();

        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
            if(FieldZone.isOccupied(zoneSIGNI))
            {
                // System understands that only the top card of a SIGNI zone is the identity of the SIGNI.

                final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
                // SIGNI whose primary LRIG type is NO_LRIG_LIMIT are never trashed here.
                if(cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() !=
                   CardConst.CardLRIGType.NO_LRIG_LIMIT &&
                 !cardIndex.getIndexedInstance().getLRIGType().matches(
                        cardIndexLRIG.getIndexedInstance().getLRIGType()))
                {
                    // Only the first mismatching SIGNI is queued in this call.
                    this.addAction(new ActionTrash(cardIndex));
                    return true;
                }
            }
        }

        if(FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) ||
           FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
        {
            // LRIG types are compared with List.equals, which requires the same types in the same
            // order.
            List<CardConst.CardLRIGType> centerLRIGTypes = cardIndexLRIG.getIndexedInstance().getLRIGType().getValue();
            List<CardConst.CardLRIGType> assistLRIGTypes = null;
            List<FieldZone> cacheLRIGToTrash = null;

            // Check if one of the assists has the center LRIG types,
            // or if both assists have the same LRIG types.
            
            if(FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
            {
                final CardIndex cardIndex = field.getLRIGAssistZoneLeft().getTopCard().getCardIndex();
                // Check left assist vs center types
                if(cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes))
                {
                    cacheLRIGToTrash = new ArrayList<>();
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
                }
                // Remember the left assist types for the right assist check.
                else
                {
                    // The left types are kept only when the left assist didn't match the center.
                    // Otherwise assistLRIGTypes stays null, equals(null) is false, and the right
                    // assist is compared only with the center.
                    assistLRIGTypes = cardIndex.getIndexedInstance().getLRIGType().getValue();
                }
            }
            
            if(FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
            {
                final CardIndex cardIndex = field.getLRIGAssistZoneRight().getTopCard().getCardIndex();
                // Check right assist vs center types
                if(cardIndex.getIndexedInstance().getLRIGType().getValue().equals(centerLRIGTypes))
                {
                    // Left and right can both match the center, which gives two zones.
                    if(cacheLRIGToTrash == null) cacheLRIGToTrash = new ArrayList<>();
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
                }
                // Check Right LRIG Assist vs Left LRIG Assist cards
                else if(cardIndex.getIndexedInstance().getLRIGType().getValue().equals(assistLRIGTypes))
                {
                    // A fresh list, because the two assists conflict with each other and both
                    // zones are offered.
                    cacheLRIGToTrash = new ArrayList<>();
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneLeft());
                    cacheLRIGToTrash.add(field.getLRIGAssistZoneRight());
                }
            }

            if(cacheLRIGToTrash != null)
            {
                // One zone: trash all of its cards.
                // Two zones: the player chooses what to trash.
                if(cacheLRIGToTrash.size() == 1)
                {
                    // With one zone, every card in it is trashed in one at-once batch, last card
                    // first.
                    final List<ActionTrash> cacheActions = new ArrayList<>();
                    FieldZone zone = cacheLRIGToTrash.getFirst();
                    // Initialize the actions at once
                    for(int i = zone.getTotalCards() - 1; i >= 0; i--)
                    {
                        final ActionTrash actionTrash = new ActionTrash(zone.getZoneCardList().get(i).getCardIndex());
                        cacheActions.add(actionTrash);
                    }
                    this.addActions(cacheActions);
                }
                else
                {
                    // Any own LRIG outside the LRIG location can be picked.
                    final TargetFilter filterTrashLRIG = new TargetFilter(TargetFilter.TargetHint.TRASH, rolePlayer).own().
                            anyLRIG().except(GameConst.CardLocation.LRIG);
                    // For example, stacks of 2 and 3 cards give 3.
                    int maxNumToTrash = Math.max(cacheLRIGToTrash.getFirst().getTotalCards(),
                                                 cacheLRIGToTrash.getLast().getTotalCards());

                    final GameAction<CardIndex> actionChoice;
                    if(PlayerControl.isChoosingPlayer(rolePlayer))
                    {
                        actionChoice = new ActionManualTargetCard(
                                1, 1, filterTrashLRIG, null,
                                AbilityConst.ChoiceLogic.DEFAULT);
                    }
                    else
                    {
                        actionChoice = new ActionPlayerChoiceCard(filterTrashLRIG);
                    }
                    actionChoice.setOnActionDispatched(() -> GameField.highlightPlayerField(rolePlayer));
                    actionChoice.setOnActionCompleted(() -> GameField.highlightPlayerField(null));
                    this.addAction(actionChoice);

                    // One trash action per card of the larger stack
                    for(int i = 0; i < maxNumToTrash; i++)
                    {
                        this.addAction(new ActionTrash());
                    }
                }
                return false;
            }
        }

        // No conflicts found
        return true;
    }

    /**
     * Internal method that helps add actions in batches of 2+.
     * To reduce coding effort of using a lot of setAtOnce(...)-methods.
     */
    private <T> void addActions(List<? extends GameAction<T>> cacheActions)
    {
        // A single action is queued on its own, without the at-once wrapper.
        if(cacheActions.size() == 1)
        {
            this.addAction(cacheActions.getFirst());
        }
        else
        {
            // We process all the actions as they should be done at the same time
            Game.getCurrentGame().getActionQueue().processAtOnce(() ->
            {
                // The first action gets no predecessor. Each later one gets the action before it,
                // its index and the batch size.
                GameAction<T> prevAction = null;
                for (int i = 0; i < cacheActions.size(); i++)
                {
                    GameAction<T> action = cacheActions.get(i);
                    // and we allow the action internally know which other actions will be processed, too.
                    action.setAtOnce(prevAction, i, cacheActions.size());
                    prevAction = action;

                    this.addAction(action);
                }
            });
        }
    }

    /**
     * Method to add one action to <code>rule processing</code> queue.
     * Also marks it as a rule proc. action.
     */
    private void addAction(GameAction<?> action)
    {
        // The action is recorded before it is queued, so it is already tracked whenever it
        // completes.
        action.setAsRuleProcAction();
        this.ruleProcActions.add(action);
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    /**
     * Add another handler to be called once a rule processing is finished.
     */
    public void setOnRuleProcessingFinished(Runnable handler)
    {
        // Null handlers are ignored.
        if(handler != null)
        {
            this.handlers.add(handler);
        }
    }

    /**
     * Purge one of the rule processing action.
     *
     * @param action the action to purge from being considered as rule processing action
     */
    public void purgeRuleProcAction(GameAction<?> action)
    {
        // Unlike completion, purging never restarts rule processing, even when it empties the
        // list.
        if(!this.ruleProcActions.remove(action))
        {
            Log.printMessage(true, "Warning: Attempted to purge an action not in rule processing list. (" +
                    action.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Tells that a rule processing action is completed.
     * Rule processing is restarted once all of them are completed.
     *
     * @param action the action to complete from rule processing.
     */
    public void setRuleProcActionAsComplete(GameAction<?> action)
    {
        // An untracked action only logs a warning and never triggers a pass.
        if (this.ruleProcActions.remove(action))
        {
            // Start again rule processing only when all finished.
            if (this.ruleProcActions.isEmpty())
            {
                this.process();
            }
        }
        else
        {
            Log.printMessage(true, "Warning: Attempted to complete an action not in rule processing list. (" +
                    action.getClass().getSimpleName() + ")");
        }
    }

    @Override
    public void dispose()
    {
        this.handlers.clear();
        this.ruleProcActions.clear();
        this.stepLRIGCheckValuesExceed.clear();
        this.cacheLRIGCheckSIGNILevels.clear();
    }
}
