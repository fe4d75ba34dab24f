/*
 * Runs an attack from declaration to landing. It marks the card as attacking, refreshes constant
 * abilities, reads the alternative costs for landing the attack and fires the attack event; a
 * crossed SIGNI first settles any heaven reactions with its downed neighbours. Before the event
 * fires, dispatch registers a chain of callbacks: effect processing finished, then rule processing
 * finished, then next idle. That chain re-checks the attacker, which the event may have replaced,
 * handles cost choice and payment, and ends in dispatchAttack (queue the battle or LRIG attack) or
 * dispatchAttackDisable (end the attack unsuccessfully). Attack tracers are drawn while triggered
 * abilities resolve and are stopped at idle.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectProcessing;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventHeaven;
import open.batoru.game.FieldZone;
import open.batoru.game.FieldZoneCrossIndicator;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.animations.AnimationHeaven;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.animations.AnimationZoneTracer;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Action for attacking with a Card.
 */
public class ActionAttack extends GameAction<CardIndex>
{
    /**
     * Not final because the attack event can swap in a different attacker inside the idle
     * callback; every later step reads this field, not the constructor argument.
     */
    private CardIndex cardIndex;
    /**
     * Instance id taken before the attack event fires; the idle check compares against it to tell
     * whether the same card instance is still on the field.
     */
    private int instanceId;
    private final EventAttack eventAttack;
    /**
     * Allowed target zones for a SIGNI attack; recomputed at idle if the attacker has changed
     * location, and passed on to ActionAttackBattlePre.
     */
    private RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets;
    /**
     * Tracers started by playAttackTracerAnimation, kept here so stopAttackTracerAnimation can
     * stop each one.
     */
    private final List<AnimationZoneTracer> aniAtkTracers = new ArrayList<>();
    private Game.GamePlayerRole rolePlayer, rolePlayerOpponent;

    public ActionAttack(CardIndex cardIndex, EventAttack eventAttack,
                        RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets)
    {
        this.cardIndex = cardIndex;
        this.eventAttack = eventAttack;
        this.groupAtkTargets = groupAtkTargets;
    }

    @Override
    protected void dispatch()
    {
        // Roles come from the current owner at dispatch time; the cost choice and the tracer
        // targets use them later.
        rolePlayer = cardIndex.getIndexedInstance().
            getCurrentOwner();
        rolePlayerOpponent = Game.GamePlayerRole.
            getOpponentRole(rolePlayer);

        // When an active override action handles the attack event, this method returns at once,
        // skipping the attacking flag, the callbacks and the setAsCompleted call below.
        if(applyActiveOverrideActions(cardIndex.getCurrentOwnerSafe(), eventAttack)) {
            return;
        }

        // The flag is set before the constant-ability refresh on the next statement, so that
        // refresh already sees the card as attacking.
        cardIndex.getIndexedInstance().getCardStateFlags().
            addValue(GameConst.CardStateFlag.ATTACKING);

        Game.getCurrentGame().getGameRules().getEffectProcessor().
            updateConstantAbilities();

        // The landing-cost rule check yields an AbilityCost; its source lists are alternative cost
        // options, and the chosen integer later indexes into this list. An empty list means the
        // attack lands without payment.
        final List<AbilityCostList> dataCostListsLandAttack = ((AbilityCost) (cardIndex.
            getIndexedInstance().getRCRegistry().
                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_LAND_ATTACK).
                    check(cardIndex))).
                        getSourceCostList().getSourceDataCostLists();

        instanceId = cardIndex.getIndexedInstance().getInstanceId();

        // Location at declaration; if it differs at idle, the attack targets are recomputed from
        // the MUST_ATTACK_SIGNI_ZONE rule check.
        GameConst.CardLocation location = cardIndex.getLocation();

        // Registered before callAttackEvent so it reacts to the processing that the event starts:
        // once effects finish, a rule-processing callback is set, and that callback defers the
        // landing check to the next idle.
        Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> Game.getCurrentGame().getGameRules().getRuleProcessor().
            setOnRuleProcessingFinished(() -> {
            CardIndex activeAttacker = eventAttack.getActiveAttacker();

            // Reference comparison: abilities triggered by the event can redirect the attack, and
            // the event then reports a different attacker.
            if(cardIndex != activeAttacker)
            {
                cardIndex = activeAttacker; // Replace attacker if be overridden

                // If the new attacker has no instance, instanceId keeps its old value and the null
                // check at idle stops the attack handling.
                if(activeAttacker.getIndexedInstance() != null) {
                    instanceId = activeAttacker.getIndexedInstance().getInstanceId();
                }

                // Tracers are restarted on the FX thread so they start from the new attacker's
                // zone.
                FX.run(() -> {
                    stopAttackTracerAnimation();
                    playAttackTracerAnimation();
                });
            }

            // The landing check waits for the next idle so every ability triggered by the attack
            // has resolved first.
            Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() -> {
                // Tracers stop at idle whatever the outcome.
                FX.run(this::stopAttackTracerAnimation);

                // Only a face-up card in a SIGNI or LRIG location continues; otherwise nothing
                // more happens here, and callOnAttackEnd is not called on this path.
                if((GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) ||
                    GameConst.CardLocation.isLRIG(cardIndex.getLocation())) && cardIndex.isFaceUp())
                {
                    // Check if the card cannot attack

                    if(cardIndex.getIndexedInstance() == null ||
                       cardIndex.getIndexedInstance().getInstanceId() != instanceId)
                    {
                        return; // The SIGNI already left the field
                    }

                    // The attacker moved to another location during the event, so the stored
                    // targets no longer match its position.
                    if(cardIndex.getLocation() != location) {
                        RuleCheckCanAttackSIGNIZone newRuleCheckCanAttackSIGNIZone = (RuleCheckCanAttackSIGNIZone) cardIndex.getIndexedInstance().getRCRegistry().
                            getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE);
                        groupAtkTargets = newRuleCheckCanAttackSIGNIZone.check(cardIndex);
                    }

                    StateRuleCheck ruleCheckCanLandAttack =
                        (StateRuleCheck) cardIndex.getIndexedInstance().getRCRegistry().
                            getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_LAND_ATTACK);

                    StateRuleCheck ruleCheckCanAttackBeDisabled =
                        (StateRuleCheck) cardIndex.getIndexedInstance().getRCRegistry().
                            getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK_BE_DISABLED);

                    // The attack proceeds if the turn is still running and either landing is OK,
                    // or landing is not OK but CAN_ATTACK_BE_DISABLED returns BLOCK for the
                    // ability behind the failed check. For example, if ability A stops the landing
                    // but A is blocked from disabling attacks, the attack still goes ahead.
                    if(!Game.getCurrentGame().getGameRules().isTurnTerminated() && (ruleCheckCanLandAttack.
                        check(cardIndex) == RuleCheck.RuleCheckState.OK ||
                        ruleCheckCanAttackBeDisabled.
                            check(cardIndex, ruleCheckCanLandAttack.getLastRuleCheckData().getSourceAbilityRC())
                            == RuleCheck.RuleCheckState.BLOCK))
                    {
                        if(dataCostListsLandAttack.isEmpty()) { // No cost required to land the attack
                            dispatchAttack();
                        }
                        else
                        {
                            // Either action yields an Integer: the index of the chosen cost list
                            // in dataCostListsLandAttack.
                            GameAction<Integer> action;

                            // The choosing player picks the index locally; otherwise an integer
                            // choice action receives it.
                            if(PlayerControl.isChoosingPlayer(rolePlayer))
                            {
                                action = new ActionManualChoiceCost(dataCostListsLandAttack); // Get the cost list index from the player
                            }
                            else
                            {
                                action = new ActionPlayerChoiceInteger(); // Let the opponent choose the cost list index
                            }

                            action.setOnActionCompleted(() -> {
                                if(ActionPayCost.isCostActionSuccessful(action)) // The player has chosen a cost
                                {
                                    // For example, an index of 1 selects the second alternative
                                    // cost list.
                                    AbilityCostList costListChosen = dataCostListsLandAttack.get(action.getDataTable().get());

                                    if(costListChosen.canBePaid())
                                    {
                                        // Set before ActionPayCost is queued, so the handler is in
                                        // place when payment finishes.
                                        costListChosen.setOnCostHandledAll(() -> { // Continue once the cost has been handled
                                            // The attack lands if the cost was paid, or if it was
                                            // not paid but the ability owning the first cost in
                                            // the list cannot disable the attack (BLOCK).
                                            if(costListChosen.isPaid() || ruleCheckCanAttackBeDisabled.check(cardIndex,
                                                costListChosen.getDataArray().getFirst().getSourceAbility()) == RuleCheck.RuleCheckState.BLOCK)
                                            {
                                                // Dispatch now when effects are idle; otherwise wait
                                                // for the next idle so the attack is not queued
                                                // while effects are still resolving.
                                                if(Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle()) {
                                                    dispatchAttack();
                                                }
                                                else {
                                                    Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(this::dispatchAttack);
                                                }
                                            }
                                            else {
                                                dispatchAttackDisable();
                                            }
                                        });

                                        Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen)); // Pay the chosen cost
                                    }
                                    else
                                    {
                                        // If the cost cannot be paid, OK means that cost's ability
                                        // may disable the attack; any other result lets the attack
                                        // proceed anyway.
                                        if(ruleCheckCanAttackBeDisabled.check(cardIndex,
                                            costListChosen.getDataArray().getFirst().getSourceAbility()) == RuleCheck.RuleCheckState.OK)
                                        {
                                            dispatchAttackDisable(); // Disable the attack if it's not anyways
                                        }
                                        else
                                        {
                                            if(Game.getCurrentGame().getGameRules().getEffectProcessor().isIdle()) {
                                                dispatchAttack();
                                            }
                                            else {
                                                Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(this::dispatchAttack);
                                            }
                                        }
                                    }
                                }
                                else // Failed to choose/cancel
                                {
                                    dispatchAttackDisable(); // Disable the attack
                                }
                            });

                            action.treatAsMidEffAction(); // Ensure that other effects are processed first
                            // Queued only after the completion handler and the mid-effect flag are
                            // set, so both are in place when the choice runs.
                            Game.getCurrentGame().getActionQueue().addAction(action);
                        }
                    }
                    else {
                        // Reached when the turn has ended, or when landing is not allowed and the
                        // disabling ability is not blocked.
                        dispatchAttackDisable();
                    }
                }
            });
        }));

        // A crossed SIGNI goes through the heaven check first; that path calls callAttackEvent
        // itself, either at once or after its rotation animations.
        if(cardIndex.getZoneByLocation() instanceof ZoneSIGNI && cardIndex.getIndexedInstance().isCrossed()) // Cross reactions in case the SIGNI is crossed
        {
            dispatchAttackCheckCrossedHeaven();
        }
        else
        {
            callAttackEvent(); // Process the attack event
        }

        // The action completes right away; everything after this runs through the callbacks
        // registered above.
        setAsCompleted();
    }

    /**
     * For each cross position the attacker holds, a downed neighbour on that side reaches heaven
     * together with the attacker. Both cross indicators are set to HEAVEN, the heaven animation
     * plays, and the neighbour is rotated to its expected angle if needed. Both cards are then
     * sent through EventHeaven. The attack event fires once any rotations have finished.
     */
    private void dispatchAttackCheckCrossedHeaven()
    {
        // The LinkedHashSet keeps the attacker once even when both sides qualify, and preserves
        // the order for triggering EventHeaven.
        Set<CardIndex> listCardsToReachHeaven = new LinkedHashSet<>();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().
            getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner());
        // The tracker's max count serves both as the number of rotations queued so far and as the
        // next free slot in the two-slot sequence, one slot per cross position.
        AnimationTracker tracker = new AnimationTracker(0);
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);

        for(FieldZoneCrossIndicator.CrossPosition position : FieldZoneCrossIndicator.CrossPosition.values())
        {
            // Picks the state value checked for the left or the right cross position.
            final int flagCrossedState = position == FieldZoneCrossIndicator.CrossPosition.LEFT ?
                131072 : 262144;

            if(cardIndex.getIndexedInstance().isState(flagCrossedState)) // The SIGNI is crossed in the position
            {
                // The neighbour lies in the SIGNI location directly left or right of the attacker,
                // on the same field.
                GameConst.CardLocation locationOther = position == FieldZoneCrossIndicator.
                        CrossPosition.LEFT ?
                        GameConst.CardLocation.getLeftSIGNILocation(cardIndex.getLocation()) :
                        GameConst.CardLocation.getRightSIGNILocation(cardIndex.getLocation());
                GameConst.SIGNIZonePosition zonePosOther = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(locationOther);
                ZoneSIGNI zoneSIGNIOther = field.getSIGNIZone(zonePosOther);
                CardIndex cardIndexOther = zoneSIGNIOther.getTopCard().getCardIndex();

                if(cardIndexOther.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED)) // The other SIGNI reaches heaven together with the attacking card
                {
                    ZoneSIGNI zoneSIGNIOwn = (ZoneSIGNI) cardIndex.getZoneByLocation();
                    zoneSIGNIOwn.getZoneCrossIndicator(position).setState(FieldZoneCrossIndicator.CrossState.HEAVEN);
                    // The attacker's left cross pairs with the neighbour's right indicator, and
                    // the reverse for a right cross.
                    zoneSIGNIOther.getZoneCrossIndicator(position == FieldZoneCrossIndicator.
                        CrossPosition.LEFT ?
                        FieldZoneCrossIndicator.CrossPosition.RIGHT :
                        FieldZoneCrossIndicator.CrossPosition.LEFT).setState(FieldZoneCrossIndicator.CrossState.HEAVEN);
                    AnimationHeaven aniHeaven = new AnimationHeaven(zoneSIGNIOwn, position);
                    aniHeaven.play();

                    // A downed partner on the left is expected at 90 degrees, one on the right at
                    // -90.
                    int expectedAngle = position == FieldZoneCrossIndicator.
                        CrossPosition.LEFT ? 90 : -90;

                    if(cardIndexOther.getSourceCard3D().getRotateZ() != expectedAngle)
                    {
                        AnimationCardRotate aniFixAngle = new AnimationCardRotate(cardIndexOther.getSourceCard3D(), expectedAngle);
                        aniFixAngle.setAnimationTracker(tracker);
                        // The rotation goes into the slot given by the current count, and the
                        // count is then incremented. The first rotation goes to slot 0 and a
                        // second one to slot 1.
                        seqAni.getAnimationList(tracker.getMaxCount()).add(aniFixAngle);
                        tracker.setMaxCount(tracker.getMaxCount() + 1);
                    }

                    listCardsToReachHeaven.add(cardIndex);
                    listCardsToReachHeaven.add(cardIndexOther);
                }
            }
        }

        // The lambda parameter shadows the cardIndex field; each card in the set gets its own
        // EventHeaven and a gold flash on its zone.
        listCardsToReachHeaven.forEach(cardIndex -> {
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventHeaven(cardIndex)); // Call the event to let abilities trigger
            ZoneSIGNI zoneSIGNI = ((ZoneSIGNI) cardIndex.getZoneByLocation());
            AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(zoneSIGNI.getZoneMesh(), zoneSIGNI.getDefaultColor(), Color.GOLD, true, 275);
            aniFlash.play();
        });

        // A count of 0 means no partner needed rotating.
        if(tracker.getMaxCount() == 0)
        {
            callAttackEvent(); // No rotation animation to wait for, call attack event directly
        }
        else
        {
            // Marking the sequence busy delays idle callbacks, including the landing check from
            // dispatch, until the rotations end.
            Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(seqAni);

            // Dispatch attack event when all animations are finished
            tracker.setOnTrackerAllFinished(() -> {
                Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(seqAni);
                // Once the attack event's abilities finish, the rule processor is run.
                Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
                    Game.getCurrentGame().getGameRules().getRuleProcessor().process());
                callAttackEvent();
            });

            seqAni.play();
        }
    }

    /**
     * Reports the attack as ended without success. Red feedback is shown only while the turn is
     * still running: the SIGNI zone arrow for a SIGNI, the zone mesh for an LRIG.
     */
    private void dispatchAttackDisable()
    {
        eventAttack.callOnAttackEnd(false);

        if(!Game.getCurrentGame().getGameRules().isTurnTerminated())
        {
            if(GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) {
                ((ZoneSIGNI) cardIndex.getZoneByLocation()).getZoneArrow().flash(Color.RED);
            }
            else if(GameConst.CardLocation.isLRIG(cardIndex.getLocation())) {
                ((FieldZone) cardIndex.getZoneByLocation()).flashZoneMesh(Color.RED);
            }
        }
    }

    /**
     * A SIGNI attacker queues the battle step with the current targets, and an LRIG attacker
     * queues the LRIG attack; a card in any other location queues nothing.
     */
    private void dispatchAttack()
    {
        if(GameConst.CardLocation.isSIGNI(cardIndex.getLocation())) // SIGNI attacking
        {
            ActionAttackBattlePre actionBattle = new ActionAttackBattlePre(groupAtkTargets, eventAttack);
            actionBattle.setSourceCardIndex(cardIndex);
            Game.getCurrentGame().getActionQueue().addAction(actionBattle);
        }
        else if(GameConst.CardLocation.isLRIG(cardIndex.getLocation()))
        {
            final ActionAttackLRIG actionAttackLRIG = new ActionAttackLRIG(eventAttack);
            actionAttackLRIG.setSourceCardIndex(cardIndex);
            Game.getCurrentGame().getActionQueue().addAction(actionAttackLRIG);
        }
    }

    /**
     * Triggers abilities for the attack event. The tracers are shown only when that leaves the
     * effect processor busy, meaning at least one ability triggered.
     */
    private void callAttackEvent()
    {
        final EffectProcessing effectProc = Game.getCurrentGame().getGameRules().getEffectProcessor();
        effectProc.processAbilities(eventAttack); // Call on attack event

        if(!effectProc.isIdle()) { // Play animation if there's any ability trigger
            playAttackTracerAnimation();
        }
    }

    private void playAttackTracerAnimation()
    {
        // Only SIGNI card types draw tracers; an LRIG attack shows none.
        if(!CardConst.CardType.isSIGNI(cardIndex.getCardReference().getType())) {
            return;
        }

        // One tracer runs from the attacker's zone to each opposing SIGNI zone marked ALLOW, and
        // each is stored so it can be stopped later.
        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            if(groupAtkTargets.getState(zonePosition) ==
                SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW)
            {
                ZoneSIGNI zoneSIGNIOP = UI.getTabGame().getFieldScene().getGameField().
                    getPlayerFieldByRole(rolePlayerOpponent).getSIGNIZone(zonePosition);

                AnimationZoneTracer aniTracer = new AnimationZoneTracer(cardIndex.getZoneByLocation(), zoneSIGNIOP, Color.RED, "tracer_atk", true);
                aniTracer.play();
                aniAtkTracers.add(aniTracer);
            }
        }
    }

    private void stopAttackTracerAnimation()
    {
        for(AnimationZoneTracer tracer : aniAtkTracers) {
            tracer.stop();
        }
    }
}
