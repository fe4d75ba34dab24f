/*
 * Runs the guard step of an attack on the opponent's LRIG. For each damage instance the defender
 * may pay one of the guard cost lists, and each instance left unguarded becomes a damage action
 * after the last choice. dispatch sets the step up and either goes straight to damage when
 * guarding is blocked or starts the chain. dispatchGuardPre handles one instance per call and
 * calls itself again from queued-action callbacks; after the last instance, dispatchGuardPost
 * sends the leftover damage and restores the cost minimums that dispatch changed. The counter
 * fields are shared across these callbacks, so each instance must finish before the next one
 * starts.
 */
package open.batoru.core.gameplay.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.data.ability.events.EventGuard;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationFlashGuard;
import open.batoru.game.overlay.log.events.LogEventAttackLRIG;
import open.batoru.ui.UI;

public class ActionAttackLRIG extends GameAction<CardIndex>{

    /**
     * Attack being resolved; the guard and damage paths finish by calling its callOnAttackEnd with
     * whether the final damage succeeded.
     */
    private final EventAttack eventAttack;
    private Game.GamePlayerRole rolePlayerOpponent;
    /**
     * Set only when the defender is the local choosing player and taking damage would lose the
     * game; it disables skipping in the guard menu and marks the chosen cost list as mandatory.
     */
    private boolean shouldDisableGuardSkip;
    /**
     * Base-value references added to guard costs' minimum counts in dispatch, kept so
     * dispatchGuardPost can remove exactly those; stays null when the defender isn't the local
     * choosing player.
     */
    private Map<AbilityCost, ModifiableVariable.ModifiableValueReference<Integer>> cacheModifiedCosts;
    /**
     * currentDamageInstance is 1-based once dispatchGuardPre increments it; guarded instances are
     * subtracted from the total to get the damage still owed.
     */
    private int currentDamageInstance, numTotalDamageInstances, numSuccessfulGuardInstances;

    public ActionAttackLRIG(EventAttack eventAttack) {
        this.eventAttack = eventAttack;
    }

    @Override
    protected void dispatch() {
        // The defender is the opponent of the attacking card's current owner.
        rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(getSourceCardIndex().getIndexedInstance().getCurrentOwner());
        PlayerRuleCheckRegistry ruleCheckRegistryOpponent = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOpponent);

        // The guard step stays on until a damage or full-guard action is dispatched, or until
        // dispatchDamage runs with nothing to deal.
        Game.getCurrentGame().getGameRules().setIsGuardStep(true);
        GameField.highlightPlayerField(rolePlayerOpponent);
        setLogEvent(new LogEventAttackLRIG(eventAttack));
        // Read from the attacker's rule values, so effects can change the number of hits; with 2,
        // the defender gets two guard choices.
        numTotalDamageInstances = getSourceCardIndex().getIndexedInstance().getRCRegistry().getRuleValue(CardRuleCheckRegistry.CardRuleValueType.ATTACK_DAMAGE_INSTANCES).getValue();
        // When guarding is blocked, every instance goes straight to damage; a count of 0 ends the
        // attack at once through dispatchDamage.
        if(ruleCheckRegistryOpponent.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_GUARD).check(rolePlayerOpponent, getSourceCardIndex()) == RuleCheck.RuleCheckState.BLOCK){
            //todo == 0 or more
            dispatchDamage(numTotalDamageInstances);
            setAsCompleted();
            return;
        }

        CardIndex cardIndexLRIGOpponent = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerOpponent).getLRIGZone().getTopCard().getCardIndex();
        @SuppressWarnings("ConstantConditions")
        CostRuleCheck costRuleCheckGuard = (CostRuleCheck) ruleCheckRegistryOpponent.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_GUARD);
        // Each entry is one alternative way to pay for a guard, and the defender's choice is an
        // index into this list.
        List<AbilityCostList> dataCostListsGuard = costRuleCheckGuard.check(new PlayerRuleCheckData(rolePlayerOpponent, null, null, cardIndexLRIGOpponent)).getSourceCostList().getSourceDataCostLists();
        if(PlayerControl.isChoosingPlayer(rolePlayerOpponent)) {
            cacheModifiedCosts = new HashMap<>();
            // Detects a forced guard: no Life Cloth left, no damage or game-loss rule checks
            // beyond the base one, and no override that would replace the damage, so a hit would
            // lose the game.
            if (UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerOpponent).getLifeClothZone().getTotalCards() == 0
                    && ((RuleCheck) ruleCheckRegistryOpponent.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_DAMAGED)).getRuleChecksNum() == 1
                    && ((RuleCheck) ruleCheckRegistryOpponent.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_LOSE_GAME)).getRuleChecksNum() == 1
                    && OverrideAction.findActiveOverrideActions(rolePlayerOpponent, null, new EventDamage(rolePlayerOpponent, getSourceCardIndex(), null)).isEmpty()) {
                // For costs that may be paid with zero cards, the minimum is raised to the maximum
                // (min 0, max 1 becomes min 1), so the defender must actually pay something to
                // guard.
                for(AbilityCostList costList : dataCostListsGuard){
                    AbilityCost cost = costList.getDataArray().getFirst();
                    if(cost.getCostMinCount() == 0) {
                        ModifiableVariable.ModifiableValueReference<Integer> valueReference = cost.getModifiableCostMinCount().setBaseValue(cost.getCostMaxCount());
                        cacheModifiedCosts.put(cost, valueReference);
                    }
                }
                shouldDisableGuardSkip = true;
            }
        }

        // The guard chain continues in callbacks; this action completes right away while the guard
        // choices stay queued.
        dispatchGuardPre(cardIndexLRIGOpponent, dataCostListsGuard);
        setAsCompleted();
    }

    private void dispatchGuardPre(final CardIndex cardIndexLRIGOpponent, final List<AbilityCostList> dataCostListsGuard) {
        // Trace with 2 instances: the first call makes it 1 (not last), so the callback calls here
        // again; the second call makes it 2 (last), so the callback goes to dispatchGuardPost.
        currentDamageInstance++;
        boolean isLastDamageInstance = currentDamageInstance == numTotalDamageInstances;
        GameAction<Integer> action;
        if(PlayerControl.isChoosingPlayer(rolePlayerOpponent)) {
            // A local defender picks from the guard menu; otherwise ActionPlayerChoiceInteger
            // supplies the chosen index.
            action = new ActionManualChoiceCostGuard(dataCostListsGuard, shouldDisableGuardSkip);
        } else {
            action = new ActionPlayerChoiceInteger();
        }
        action.setOnActionCompleted(() -> {
            // A declined or failed choice counts as an unguarded instance and moves on.
            if (ActionPayCost.isCostActionSuccessful(action)) {
                final AbilityCostList costListChosen = dataCostListsGuard.get(action.getDataTable().get());
                // The costs are paid on behalf of the defender's LRIG. Clearing each cost's source
                // ability is what sends getCostPaidCardIndex down its no-ability branch.
                costListChosen.setSourceCardIndex(cardIndexLRIGOpponent);
                for(AbilityCost cost : costListChosen.getDataArray()){
                    cost.setSourceAbility(null); //TODO Adding a fake ability for now to fix the properties access NPE
                }
                costListChosen.setForcedMandatoryState(shouldDisableGuardSkip); //TODO Reflect effects
                costListChosen.setOnCostHandledAll(() -> {
                    if (costListChosen.isPaid()) {
                        // Counted before the animation, so the full-guard check in the callback
                        // already includes this instance.
                        numSuccessfulGuardInstances++;
                        CardIndex cardIndexGuard = getCostPaidCardIndex(costListChosen.getDataArray().getFirst());
                        AnimationFlashGuard aniFlash = new AnimationFlashGuard(cardIndexGuard);
                        // Marking the coordinator busy holds off idle callbacks until the flash
                        // ends.
                        Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(aniFlash);

                        aniFlash.setOnAnimationFinished(() -> {
                            Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(aniFlash);
                            //Continue
                            dispatchGuard(cardIndexGuard, isLastDamageInstance && numSuccessfulGuardInstances == numTotalDamageInstances);
                            if (isLastDamageInstance) dispatchGuardPost();
                            else dispatchGuardPre(cardIndexLRIGOpponent, dataCostListsGuard);
                        });
                        aniFlash.play();
                        return;
                    }
                    if(isLastDamageInstance) dispatchGuardPost();
                    else dispatchGuardPre(cardIndexLRIGOpponent, dataCostListsGuard);
                });
                Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
            } else {
                if(isLastDamageInstance) dispatchGuardPost();
                else dispatchGuardPre(cardIndexLRIGOpponent, dataCostListsGuard);
            }
        });
        action.treatAsMidEffAction();
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    private void dispatchGuardPost(){
        //Continue to send last X instances of damage if not guarded entirely
        int totalDamageInstances = numTotalDamageInstances - numSuccessfulGuardInstances;
        if(totalDamageInstances > 0) dispatchDamage(totalDamageInstances);

        if(cacheModifiedCosts != null) {
            // Undoes the minimum-count raise from dispatch, so the guard costs are back to their
            // base values for later attacks.
            for(AbilityCost cost : cacheModifiedCosts.keySet()) {
                cost.getModifiableCostMinCount().removeBaseValue(cacheModifiedCosts.get(cost));
            }
        }
    }

    private void dispatchGuard(final CardIndex cardIndexGuard, boolean isTotalDamageGuarded) {
        ActionEmpty<Void> action = new ActionEmpty<>();
        action.setSourceCardIndex(cardIndexGuard);
        //this order of execution of when the TRIGGER_ON_GUARD triggers is not actually that well described.
        //need to check this when some card annoying about it comes out
        if(isTotalDamageGuarded){
            action.setOnActionDispatched(() -> {
                Game.getCurrentGame().getGameRules().setIsGuardStep(false);
                GameField.highlightPlayerField(null);
            });
            action.setOnActionCompleted(() -> {
                Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> {
                    Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() -> eventAttack.callOnAttackEnd(false));
                });
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(new EventGuard(cardIndexGuard, eventAttack.getCallerCardIndex()));
            });
        } else {
            // A partial guard is queued as a mid-effect action and leaves closing the guard step
            // to the damage that follows.
            action.treatAsMidEffAction();
        }
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    private void dispatchDamage(int numDamageInstances) {
        // Zero or a negative count means nothing is left to deal: close the guard step and end the
        // attack as unsuccessful on the next idle.
        if(numDamageInstances <= 0) {
            Game.getCurrentGame().getGameRules().setIsGuardStep(false);
            GameField.highlightPlayerField(null);
            Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() -> eventAttack.callOnAttackEnd(false));
            return;
        }
        ActionDamage action = new ActionDamage(rolePlayerOpponent);
        action.setSourceCardIndex(super.getSourceCardIndex());
        action.setOnActionDispatched(() -> {
            Game.getCurrentGame().getGameRules().setIsGuardStep(false);
            GameField.highlightPlayerField(null);
        });

        // Damage instances are chained, each completion queuing the next with one fewer. For
        // example, 3 gives damage, damage, then a last one whose success is passed to the attack
        // end. An override on that last one ends the attack as unsuccessful.
        if(numDamageInstances == 1) {
            action.setOnActionCompleted(() -> Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() ->
                    eventAttack.callOnAttackEnd(action.isSuccessful())));
            action.setOnActionOverridden(() -> eventAttack.callOnAttackEnd(false));
        } else {
            if(numDamageInstances > 1) action.setIsNotLastDamageInstance();
            action.setOnActionCompleted(() -> {
                dispatchDamage(numDamageInstances - 1);
            });
        }
        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    /**
     * Finds which card paid for the guard, so the flash and EventGuard point at it.
     */
    private CardIndex getCostPaidCardIndex(AbilityCost cost){

        if(cost.getSourceAbility() == null) {//TODO Adding a fake ability for now to fix the properties access NPE

            //Resolves ZONE -> CARD_INDEX_SNAPSHOT case
            AbilityCost.Payable payable = cost.getPaidCostData().get();
            // Paid data stored as a card snapshot is unwrapped to the card index it was taken
            // from.
            if(payable instanceof CardIndexSnapshot cardIndexSnapshot){
                return cardIndexSnapshot.getSourceCardIndex();
            }
            //Resolves ZONE -> CARD_INDEX case
            return cost.getSourceCardIndex();
        }
        // Costs that keep an ability report that ability's card.
        return cost.getSourceAbility().getSourceCardIndex();
    }
}
