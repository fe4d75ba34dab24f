package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.CostModifier;

/**
 * CheckZoneAbility class is a child Ability class for abilities initiated from the CheckZone
 * that supports targets chosen before the ability resolves.
 */
public class CheckZoneAbility extends Ability {

    /**
     * The FunctionalInterface class for the ability resolution that supports targets.
     */
    @FunctionalInterface
    public interface CheckZoneFunctionalHandler extends AbilityEffectNoSource {

        void handle(CheckZoneAbility ability);

        @Override
        default void handle() {
            final Ability ability = CardAbilities.getAbility();
            // A handler only works while the current ability is a CheckZoneAbility; any other
            // current ability, including null, throws.
            if (ability instanceof CheckZoneAbility) handle((CheckZoneAbility) ability);
            else throw new IllegalStateException("Error: Failed cast in CheckZoneAbility resolution: " + ability);
        }
    }

    /**
     * Cost modifier dynamic handler
     */
    @FunctionalInterface
    public interface CheckZoneCostModifierHandler {

        CostModifier getCostModifier();
    }

    /**
     * The location is stored at pick time so getTarget can tell whether the card has moved since
     * it was chosen.
     */
    private record TargetData(CardIndex cardIndex, GameConst.CardLocation location, TargetFilter filter) {
    }

    private final List<AbilityCostList> dataCostListsAdditional = new ArrayList<>();
    private final List<AbilityCostList> dataCostListsBet = new ArrayList<>();
    /**
     * Instance ids of targets picked while the source card was STOLEN. This stays null until the
     * first such pick.
     */
    private List<Integer> cacheTargetsWhileStolen;

    private CheckZoneFunctionalHandler handlerPreTarget;
    private final List<TargetData> targets = new ArrayList<>();
    private CheckZoneCostModifierHandler handlerCostModifier;
    private CostModifier lastCostModifier;
    private boolean hasPaidAdditional;
    private boolean hasUsedBet;
    private CheckZoneFunctionalHandler handlerOnUsedBet;
    private AbilityCostList reductionPayCostList;
    private String reductionEnerCostString;
    private CostModifier.ModifierMode reductionCostModifierMode;
    private CostModifier reductionCostModifier;
    private int reductionForcedPaymentMinCount;
    private boolean isBetReductionCost;
    private ModalChoiceSupport modalChoiceSupport;

    public CheckZoneAbility(CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect) {
        this.setEffect(effect);
        this.handlerPreTarget = handlerPreTarget;
    }

    /**
     * Runs the pre-target handler, if one is set.
     */
    public void onActivatedPreTarget() {
        // With no pre-target handler, no targets are chosen and every getTarget call returns null.
        if (handlerPreTarget == null) return;
        // Set 'me', 'itr', ...
        TargetFilter.setDefaultSources(getSourceCardIndex(), this);
        // Filter targets
        handlerPreTarget.handle(this);
    }

    /**
     * Prompts the player to choose one target card that matches the given TargetFilter.
     * <p>
     * Targets can be retrieved with getTargets().
     *
     * @param filter the filter the target must match.
     */
    public void addTarget(TargetFilter filter) {
        addTargets(1, 1, filter, null);
    }

    public void addTarget(Game.GamePlayerRole rolePlayer, TargetFilter filter) {
        filter.setTargetRole(rolePlayer);
        addTargets(1, 1, filter, null);
    }

    public void addTargets(int minPicks, TargetFilter filter) {
        addTargets(minPicks, minPicks, filter, null);
    }

    public void addTargets(int minPicks, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        addTargets(minPicks, minPicks, filter, condition);
    }

    public void addTargets(int minPicks, int maxPicks, TargetFilter filter) {
        addTargets(minPicks, maxPicks, filter, null);
    }

    /**
     * Prompts the player to choose target cards that match the given TargetFilter.
     * <p>
     * Targets can be retrieved with getTargets(). Slots not filled up to maxPicks are
     * stored as null, unless maxPicks is 100.
     *
     * @param minPicks  - minimum target selection.
     * @param maxPicks  - maximum target selection
     * @param filter    the filter the targets must match, or null to add empty slots.
     * @param condition an additional condition for the chosen targets.
     */
    public void addTargets(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition) {
        // Each call adds maxPicks slots, whether filled or null, so target indexes stay fixed. For
        // example, addTargets(1, 2, f) followed by addTarget(g) puts g's pick at index 2, even if
        // only one card was picked for f. With AbilityConst.MAX_UNLIMITED, only the picked cards
        // are added, so the indexes of later calls depend on how many were picked.
        if (filter != null) {
            // Set the source ability for the target filters
            filter.setSourceAbility(this);
            // target pickup
            final DataTable<CardIndex> data = getSourceCardIndex().getIndexedInstance()
                    .playerTargetCard(filter.getSourceTargetRole(),
                            minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT, filter, condition);
            // Add pickup target index
            for (int i = 0; i < data.size(); i++) {
                // Every pick from one call shares the same filter, and getTarget checks the target
                // against it again.
                internalAddTarget(data.get(i), filter);
            }
            // Add missing card slots
            if (maxPicks != AbilityConst.MAX_UNLIMITED) for (int i = data.size(); i < maxPicks; i++) {
                internalAddTarget(null, null);
            }
        } else for (int i = 0; i < maxPicks; i++) internalAddTarget(null, null);

    }

    private void internalAddTarget(CardIndex target, TargetFilter filter) {
        // A null slot keeps its index and makes getTarget return null there.
        if (target == null || filter == null) targets.add(null);
        else {
            targets.add(new TargetData(target, target.getLocation(), filter));
            // cache stolen
            if (target.getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.STOLEN)) {
                if (cacheTargetsWhileStolen == null) cacheTargetsWhileStolen = new ArrayList<>();
                cacheTargetsWhileStolen.add(target.getIndexedInstance().getInstanceId());
                // cleanup cache if needed
                target.getIndexedInstance().setOnInstanceIdUpdated(oldInstanceId -> {
                    cacheTargetsWhileStolen.remove(oldInstanceId);
                    if (target.getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {
                        cacheTargetsWhileStolen.add(target.getIndexedInstance().getInstanceId());
                    } else if (cacheTargetsWhileStolen.isEmpty()) cacheTargetsWhileStolen = null;
                });
            }
        }
    }

    /**
     * Get the chosen targets that are still valid.
     *
     * @return DataTable with index representing the order the target was added.
     */
    public DataTable<CardIndex> getTargets() {
        final DataTable<CardIndex> data = new DataTable<>();
        // There is one entry per slot, and null entries stand for empty or no longer valid
        // targets.
        for (int i = 0; i < targets.size(); i++) data.add(getTarget(i));
        // The result is never empty. With no slots it holds a single null, so callers can read
        // index 0 without a size check.
        if (data.isEmpty()) data.add(null);
        return data;
    }

    /**
     * Get the chosen targets at the given indexes.
     *
     * @param arrayIds the index of targets.
     * @return filtered targets that matched arrayIds.
     */
    public DataTable<CardIndex> getTargets(int... arrayIds) {
        final DataTable<CardIndex> data = new DataTable<>();
        // An id that is negative or out of range gives a null entry instead of an exception.
        for (int arrayId : arrayIds) data.add(getTarget(arrayId));
        if (data.isEmpty()) data.add(null);
        return data;
    }

    /**
     * Helper method for getTarget(int arrayId).
     *
     * @return The CardIndex target if exists.
     */
    public CardIndex getTarget() {
        return getTarget(0);
    }

    /**
     * Get the chosen target if it is still valid.
     *
     * @param arrayId The array ID. counter starts from 0
     * @return The CardIndex target if exists.
     */
    public CardIndex getTarget(int arrayId) {
        if (!targets.isEmpty() && arrayId >= 0 && arrayId < targets.size()) {
            final TargetData data = targets.get(arrayId);
            if (data == null) return null;
            final CardIndex target = data.cardIndex;
            // check if target is valid for addTarget(), look for changes in location.
            // Some location belong to SIGNI Zone group, the check can treat the SIGNI Zone as the same.
            // The left side is the current location and the right side is the old target location
            if (target == null ||
                    !(target.getLocation() == data.location ||
                            (GameConst.CardLocation.isSIGNI(target.getLocation()) && GameConst.CardLocation.isSIGNI(data.location)))) {
                return null;
            }
            // Check on newly calculated can be targeted
            if (target.getIndexedInstance() != null && RuleCheck.RuleCheckState.OK != target.getIndexedInstance()
                    .getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED)
                    .check(target, getSourceCardIndex(), this, null)) {
                return null;
            }
            // Check if the target still matches the filter
            return data.filter == null || data.filter.getExportedData(true).contains(target) ? target : null;
        } else return null;
    }

    public boolean wasTargetedWhileStolen(int instanceId) {
        return cacheTargetsWhileStolen != null && cacheTargetsWhileStolen.contains(instanceId);
    }

    @Override
    public void resetFlags() {
        // Modal flags are reset before the base class resets its own flags.
        if (modalChoiceSupport != null) modalChoiceSupport.resetFlags();
        super.resetFlags();
    }

    @Override
    public void onAbilityEnd() {
        // This clears the state of one use: targets, paid or bet flags, and the reduction
        // modifier. The next use then starts from the unmodified cost.
        targets.clear();
        hasPaidAdditional = false;
        hasUsedBet = false;
        if (reductionCostModifier != null) reductionCostModifier.restore(this.getCostLists());
        reductionForcedPaymentMinCount = 0;
        if (modalChoiceSupport != null) modalChoiceSupport.restoreCostModifier();
        super.onAbilityEnd();
    }

    //---------------------------------------------------------------------//

    /**
     * Set the handler for modifier cost for this ability.
     * <p>
     * Only use if a dynamic cost value is required. For static cost use setCost(AbilityCost cost)
     *
     * @param handlerCostModifier the cost modifier handler for this ability.
     */
    public void setCostModifier(CheckZoneCostModifierHandler handlerCostModifier) {
        this.handlerCostModifier = handlerCostModifier;
    }

    public void updateDynamicCost() {
        if (handlerCostModifier == null) return;
        // restore previous modifier
        if (lastCostModifier != null) lastCostModifier.restore(this.getCostLists());
        // Set 'me', 'itr', ...
        TargetFilter.setDefaultSources(getSourceCardIndex(), this);
        // apply modifier
        lastCostModifier = handlerCostModifier.getCostModifier();
        // A handler that returns null leaves the base cost unchanged.
        if (lastCostModifier != null) lastCostModifier.modify(this.getCostLists(), getSourceCardIndex(), this);
    }

    //---------------------------------------------------------------------//

    /**
     * Set an optional cost for this ability.
     *
     * @param cost the optional cost.
     */
    public void setAdditionalCost(AbilityCost cost) {
        // Each call adds its own cost list, and getAdditionalPaidCostData(costListId) uses the
        // order of these calls.
        final AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        dataCostListsAdditional.add(costList);
    }

    /**
     * @return {@code List<AbilityCostList> } for AdditionalCost
     */
    public final List<AbilityCostList> getAdditionalCostLists() {
        return dataCostListsAdditional;
    }

    //---------------------------------------------------------------------//

    public void setBetCost(AbilityCost cost) {
        setBetCost(cost, null, null);
    }

    /**
     * Set a bet cost for this ability
     *
     * @param cost                       the bet cost, also used as reduction cost when a reduction string is given.
     * @param reductionEnerCostString    the alternative cost string for EnerCost.
     * @param reductionCostModifierMode  how modify the ability cost by reducing or setting.
     */
    public void setBetCost(AbilityCost cost, String reductionEnerCostString, CostModifier.ModifierMode reductionCostModifierMode) {
        final AbilityCostList costList = new AbilityCostList(cost);
        costList.setSourceAbility(this);
        dataCostListsBet.add(costList);
        // Check if the reduction cost is included in the bet cost.
        if (reductionEnerCostString != null) {
            // The bet cost is also used as the reduction pay cost, and canPayCost then tries only
            // a count of 1.
            isBetReductionCost = true;
            setReductionCost(cost, reductionEnerCostString, reductionCostModifierMode);
        }
    }

    /**
     * @return {@code List<AbilityCostList> } for BetCost
     */
    public final List<AbilityCostList> getBetCostLists() {
        return dataCostListsBet;
    }

    /**
     * Handler called when the bet has been used.
     *
     * @param handlerOnUsedBet the method handler.
     */
    public void setOnUsedBet(CheckZoneFunctionalHandler handlerOnUsedBet) {
        this.handlerOnUsedBet = handlerOnUsedBet;
    }

    //---------------------------------------------------------------------//

    /**
     * Cost reduction generator from this card
     * e.g "G" or "GG" with string repeated relatively to payCost count limit.
     *
     * @param payCost                 the pay cost that when unable to be paid, can be converted or modified into a ener cost.
     * @param reductionEnerCostString the alternative cost string for EnerCost.
     */
    public void setReductionCost(AbilityCost payCost, String reductionEnerCostString) {
        setReductionCost(payCost, reductionEnerCostString, CostModifier.ModifierMode.REDUCE);
    }

    /**
     * Cost reduction generator from this card
     * e.g "G" or "GG" with string repeated relatively to payCost count limit.
     *
     * @param payCost                   the pay cost that when unable to be paid, can be converted or modified into a ener cost.
     * @param reductionEnerCostString   the alternative cost string for EnerCost.
     * @param reductionCostModifierMode how modify the ability cost by reducing or setting.
     */
    public void setReductionCost(AbilityCost payCost, String reductionEnerCostString, CostModifier.ModifierMode reductionCostModifierMode) {
        reductionPayCostList = new AbilityCostList(payCost);
        reductionPayCostList.setSourceAbility(this);
        this.reductionEnerCostString = reductionEnerCostString;
        this.reductionCostModifierMode = reductionCostModifierMode;
    }

    public AbilityCostList getReductionPayCostList() {
        return reductionPayCostList;
    }

    public String getReductionEnerCostString() {
        return reductionEnerCostString;
    }

    public CostModifier.ModifierMode getReductionCostModifierMode() {
        return reductionCostModifierMode;
    }

    /**
     * This applies the modifier to the cost lists at once. onAbilityEnd restores the last one set.
     */
    public void setReductionCostModifier(CostModifier costModifier) {
        reductionCostModifier = costModifier;
        if (reductionCostModifier != null) {
            reductionCostModifier.modify(this.getCostLists(), getSourceCardIndex(), this);
        }
    }

    public int getReductionForcedPaymentMinCount() {
        return reductionForcedPaymentMinCount;
    }

    public boolean isBetReductionCost() {
        return isBetReductionCost;
    }

    public boolean canPayCost() {
        // Normal case
        final boolean canPayNormalCost = AbilityCostList.canPayDataCostLists(getCostLists());
        if (reductionPayCostList == null) return canPayNormalCost;
        // Convert pay cost
        final AbilityCost reductionPayCost = reductionPayCostList.getDataArray().getFirst();
        // The min count and forced count are reset on every check so that an earlier evaluation
        // does not carry over.
        reductionPayCost.getModifiableCostMinCount().resetValue();
        reductionForcedPaymentMinCount = 0;
        // If the normal cost can be paid, no reduction is needed, and
        // getReductionForcedPaymentMinCount stays 0.
        if (canPayNormalCost) return true;
        // Apply reduction cost enforced?
        if (!isBetReductionCost && reductionCostModifierMode == CostModifier.ModifierMode.REDUCE) {
            // A REDUCE reduction that is not a bet requires at least one payment of payCost.
            reductionPayCost.getModifiableCostMinCount().setBaseValue(1);
        }
        // payCost must be payable, and payable privately unless that is unknown (null).
        if (reductionPayCost.canBePaidWithResult()
                && (reductionPayCost.getCanBePaidPrivately() == null || reductionPayCost.getCanBePaidPrivately())) {
            int countMax = reductionPayCost.getCostMaxCount();
            // An unlimited max count is limited to the number of cards the pay cost's filter
            // currently accepts.
            if (countMax == AbilityConst.MAX_UNLIMITED) countMax = reductionPayCost.getFilter().getValidTargetsCount();
            // Apply SET mode only once
            if (reductionCostModifierMode == CostModifier.ModifierMode.SET) countMax = 1;
            // Counts are tried from 1 upward, so the smallest count that works is chosen. With
            // "G", i = 3 tries EnerCost "GGG".
            for (int i = 1; i <= countMax; i++) {
                final String reducedEnerCostString = reductionEnerCostString.repeat(i);
                // repeatedly modify the ener cost and check if it can be paid.
                final CostModifier costModifier = new CostModifier(() -> new EnerCost(reducedEnerCostString), reductionCostModifierMode);
                setReductionCostModifier(costModifier);
                // The modifier is applied only to test the cost and is restored on both branches,
                // so a failed check leaves the cost lists as they were.
                if (AbilityCostList.canPayDataCostListsPrivately(this.getCostLists())) {
                    costModifier.restore(this.getCostLists());
                    // Check if this ability can be paid with modifiable payCost up to i cost count
                    if (i > 1) {
                        final ModifiableVariable.ModifiableValueReference<Integer> valueReference
                                = reductionPayCost.getModifiableCostMinCount().setBaseValue(i);
                        if (!reductionPayCost.canBePaidWithResult() || (reductionPayCost.getCanBePaidPrivately() != null
                                && !reductionPayCost.getCanBePaidPrivately())) {
                            reductionPayCost.getModifiableCostMinCount().removeBaseValue(valueReference);
                            return false;
                        }
                    }
                    // This is the number of payCost payments that must be made for the reduction
                    // to apply.
                    reductionForcedPaymentMinCount = i;
                    return true;
                } else costModifier.restore(this.getCostLists());
                // A bet reduction cost is only tried with a count of 1
                if (isBetReductionCost) break;
            }
            // Cannot be paid even when using all card count paymentMod.
            return false;
        }
        // unable to be paid interactively
        return false;
    }

    //---------------------------------------------------------------------//

    public void setHasUsedBet() {
        hasUsedBet = true;
        if (handlerOnUsedBet != null) handlerOnUsedBet.handle(this);
    }

    public boolean hasUsedBet() {
        return hasUsedBet;
    }

    @Override
    public void onAbilityInit() {
        // take the cost from the source card
        this.setCost(this.getSourceCardIndex().getIndexedInstance().getCost());
        super.onAbilityInit();
    }

    //---------------------------------------------------------------------//

    /**
     * Marks the optional cost as paid; the paid data is available with getAdditionalPaidCostData().
     */
    public void setHasPaidAdditionalCost() {
        hasPaidAdditional = true;
    }

    public boolean hasPaidAdditionalCost() {
        return hasPaidAdditional;
    }

    public DataTable<AbilityCost.Payable> getAdditionalPaidCostData() {
        return getAdditionalPaidCostData(0);
    }

    public DataTable<AbilityCost.Payable> getAdditionalPaidCostData(int costListId) {
        // costListId must be below the number of setAdditionalCost calls, or List.get throws.
        return dataCostListsAdditional.get(costListId).getPaidCostData();
    }

    //---------------------------------------------------------------------//

    public void setModalChoice(int minPicks) {
        setModalChoice(minPicks, minPicks);
    }

    public void setModalChoice(int minPicks, int maxPicks) {
        if (modalChoiceSupport == null) modalChoiceSupport = new ModalChoiceSupport(this, minPicks, maxPicks);
        else modalChoiceSupport.setModalChoice(minPicks, maxPicks);
    }

    public void setModalChoiceAllowRepeat() {
        // This has no effect before setModalChoice. The repeat setting is applied when the ability
        // inits.
        if (modalChoiceSupport != null) setOnAbilityInit(() -> modalChoiceSupport.setModalChoiceAllowRepeat());
    }

    public void setOnModesChosenPre(CheckZoneFunctionalHandler handleOnModesChosenPre) {
        // This is ignored when setModalChoice has not been called.
        if (modalChoiceSupport != null) modalChoiceSupport.setOnModesChosenPre(handleOnModesChosenPre);
    }

    public void setModalChoiceCostModifier(ModalChoiceSupport.ModeChoiceCostModifierHandler handlerCostModifier) {
        // This is ignored when setModalChoice has not been called.
        if (modalChoiceSupport != null) modalChoiceSupport.setModalChoiceCostModifier(handlerCostModifier);
    }

    public void callRepeatedChoice(int bitsChosenMode, Runnable repeatableAction) {
        // The action runs exactly once when there is no modal support, no repeat tracker, or no
        // chosen mode bits.
        if (modalChoiceSupport == null || bitsChosenMode <= 0 || modalChoiceSupport.getModalChoiceRepeatTracker() == null)
            repeatableAction.run(); // no repeat tracking, run once
        else modalChoiceSupport.getModalChoiceRepeatTracker().callRepeatedChoice(bitsChosenMode, repeatableAction);
    }

    public int getChosenModes() {
        // This returns 0, meaning no modes, when the ability is not modal.
        return modalChoiceSupport != null ? modalChoiceSupport.getChosenModes() : 0;
    }

    public ModalChoiceSupport getModalChoiceSupport() {
        return modalChoiceSupport;
    }

    //---------------------------------------------------------------------//

    @Override
    public void dispose() {

        dataCostListsAdditional.forEach(AbilityCostList::dispose);
        dataCostListsAdditional.clear();

        dataCostListsBet.forEach(AbilityCostList::dispose);
        dataCostListsBet.clear();

        handlerPreTarget = null;
        targets.clear();

        handlerCostModifier = null;
        lastCostModifier = null;

        handlerOnUsedBet = null;
        if (reductionPayCostList != null) {
            reductionPayCostList.dispose();
            reductionPayCostList = null;
        }
        reductionCostModifier = null;

        if (modalChoiceSupport != null) {
            modalChoiceSupport.dispose();
            modalChoiceSupport = null;
        }
        super.dispose();
    }
}
