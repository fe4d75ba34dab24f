package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.cost.TrashCost;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Provides an array of costs linked to this ability. Provides functionality for the cost to be
 * paid when an ability needs to resolve the cost(s) to activate.
 */
public class AbilityCostList implements Disposable {
    /**
     * Costs are paid in this order, one at a time, starting with the first.
     */
    private final List<AbilityCost> dataCosts;
    private final DataTable<AbilityCost.Payable> paidCostData;
    /**
     * Result of the last canBePaid run; an early false return there leaves the value from the
     * previous run.
     */
    private boolean lastCanBePaidPrivately;
    /**
     * Costs paid so far in the current payAll; it is also the index of the next cost to pay.
     */
    private int totalPaidCosts;
    private Runnable handler;
    private List<AbilityCostList> sourceDataCostLists;

    /**
     * Creates an ability cost with the given costs.
     * @param costs the costs to pay
     * @throws IllegalArgumentException if any of the costs passed in are null
     */
    public AbilityCostList(AbilityCost... costs) {
        dataCosts = new ArrayList<>();
        paidCostData = new DataTable<>();
        List<AbilityCost> listCosts = Arrays.asList(costs);
        // Null entries are rejected up front because every later loop calls methods on each cost.
        if (listCosts.contains(null)) {
            throw new IllegalArgumentException();
        }
        dataCosts.addAll(listCosts);
    }

    /**
     * Creates an ability cost with a list of costs.
     * @param listCosts the costs to pay
     */
    public AbilityCostList(List<AbilityCost> listCosts) {
        dataCosts = new ArrayList<>();
        paidCostData = new DataTable<>();
        if (listCosts.contains(null)) {
            throw new IllegalArgumentException();
        }
        dataCosts.addAll(listCosts);
    }

    /**
     * Sets the given ability for every cost in this list using the {@link AbilityCost#setSourceAbility(Ability)}
     * method.
     * @param ability the ability to provide to the costs
     */
    public void setSourceAbility(Ability ability) {
        // Each cost is linked to the ability, its source card and this list.
        for (AbilityCost cost : dataCosts) {
            cost.setSourceAbility(ability);
            // The ability is dereferenced for every cost, so it must not be null unless the list
            // is empty.
            cost.setSourceCardIndex(ability.getSourceCardIndex());
            cost.setSourceCostList(this);
        }
    }

    /**
     * Sets the given card index for every cost in this list using the {@link AbilityCost#setSourceCardIndex(CardIndex)}
     * method.
     * @param cardIndex the card index to provide to the costs
     */
    public void setSourceCardIndex(CardIndex cardIndex) {
        for (AbilityCost cost : dataCosts) {
            cost.setSourceCardIndex(cardIndex);
            cost.setSourceCostList(this);
        }
    }

    /**
     * Causes the internal costs to be treated as effects instead of costs.
     */
    public void treatAsEffect() {
        for (AbilityCost cost : dataCosts) {
            cost.treatAsEffect();
        }
    }

    /**
     * Sets a forced mandatory state to this cost option.
     * @param state the mandatory state to force
     */
    public void setForcedMandatoryState(Boolean state) {
        // Boxed Boolean, so null can be handed on to the costs unchanged.
        for (AbilityCost cost : dataCosts) {
            cost.setForcedMandatoryState(state);
        }
    }

    /**
     * Sets the role payer for the list of costs.
     * @param rolePlayer the role to indicate the player that is paying for this cost
     */
    public void setPayerRole(Game.GamePlayerRole rolePlayer) {
        for (AbilityCost cost : dataCosts) {
            cost.setPayerRole(rolePlayer);
        }
    }

    /**
     * Resets the expected paid cost data of all costs.
     */
    private void resetPaidCostData() {
        // Both this table and each cost's own table are cleared, so no entries from an earlier
        // attempt remain.
        paidCostData.clear();
        for (AbilityCost cost : dataCosts) {
            cost.getPaidCostData().clear();
        }
    }

    /**
     * Returns a data table of all the {@link open.batoru.data.ability.cost.AbilityCost.Payable} objects.
     * The table is populated after {@link #payAll()} has been run and all data has been properly filled.
     * @return a data table of AbilityCost.Payable objects
     */
    public DataTable<AbilityCost.Payable> getPaidCostData() {
        return paidCostData;
    }

    public boolean canBePaidPrivately() {
        return lastCanBePaidPrivately;
    }

    /**
     * Indicates whether all the costs can be paid for the current ability.
     * @return true if payable, otherwise false
     */
    public boolean canBePaid() {
        // Group the costs by type and clear their temporary count modifiers.
        Map<Class<? extends AbilityCost>, ArrayList<AbilityCost>> map = new HashMap<>();
        for (AbilityCost cost : this.dataCosts) {
            // Temporary modifiers from an earlier check are removed first; the ener adjustment
            // below adds new ones on each call, and without this they would pile up.
            cost.getModifiableCostMinCount().clearTemporaryValues();
            cost.getModifiableCostMaxCount().clearTemporaryValues();
            // Costs are grouped by exact runtime class, so a subclass of a cost type forms its own
            // group.
            map.computeIfAbsent(cost.getClass(), k -> new ArrayList<>()).add(cost);
        }

        // Trash costs taking cards from the ener zone compete with ener costs for the same cards,
        // so reduce their counts by the ener reserved for the ener costs.
        if (map.containsKey(EnerCost.class) && map.containsKey(TrashCost.class)) {
            // Only trash costs whose filter lists the ener zone compete; a cost with a null filter
            // is skipped.
            List<TrashCost> trashFromEnerCosts = map.get(TrashCost.class).stream()
                    .filter(cost -> cost.getFilter() != null && cost.getFilter()
                            .getHintLocationsData().contains(GameConst.CardLocation.ENER))
                    .map(TrashCost.class::cast).toList();
            if (!trashFromEnerCosts.isEmpty()) {
                // The payer, source card and ability of the first such cost are used for all of
                // them.
                TrashCost first = trashFromEnerCosts.getFirst();
                Game.GamePlayerRole rolePayer = first.getPayerRole();
                DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck) Game.getCurrentGame()
                        .getGameRules()
                        .getPlayerRuleChecks(rolePayer)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
                DataTable<CardIndex> dataCardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(
                        rolePayer, first.getSourceCardIndex(), first.getSourceAbility());

                // Available cards are those in the payer's ener zone plus cards allowed to
                // substitute for ener.
                int numPayableCardsFromEner = UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(rolePayer)
                        .getEnerZone()
                        .getTotalCards() + dataCardsEnerSubstitute.size();
                List<AbilityCost> enerCosts = map.get(EnerCost.class);
                int numReservedEner = 0;
                for (AbilityCost cost : enerCosts) {
                    // Each character of an ener cost string reserves one card; for example,
                    // strings of lengths 2 and 1 reserve 3.
                    numReservedEner += ((EnerCost) cost).getCostString().getValue().length();
                }
                if (numReservedEner > 0) {
                    for (TrashCost trashCost : trashFromEnerCosts) {
                        if (!trashCost.hasDynamicCost()) {
                            // Early out if the result is no longer ambiguous.
                            if (trashCost.getCostMaxCount() < numPayableCardsFromEner - numReservedEner) {
                                continue;
                            }
                            // This sets the max to available minus reserved. With 5 available, 2
                            // reserved and a max of 4, diff is -1 and 1 - 2 = -1 is added, giving
                            // 3.
                            int diff = trashCost.getCostMaxCount() - numPayableCardsFromEner;
                            trashCost.getModifiableCostMaxCount().addTemporaryValue(-diff - numReservedEner);
                        } else {
                            // Dynamic costs have both bounds lowered by the whole reserved amount
                            // instead.
                            trashCost.getModifiableCostMinCount().addTemporaryValue(-numReservedEner);
                            trashCost.getModifiableCostMaxCount().addTemporaryValue(-numReservedEner);
                        }
                    }
                }
            }
        }

        // Costs of the same type drawing from the same zones are checked together
        // as one combined cost on the first cost of the group.
        for (List<AbilityCost> list : map.values()) {
            // A group is combined only if its first and last costs name the same zones, or either
            // has no filter; costs in between are not compared.
            if (list.size() > 1 && (list.getFirst().getFilter() == null ||
                    list.getLast().getFilter() == null ||
                    list.getFirst().getFilter().getHintLocationsData().equals(list.getLast().getFilter().getHintLocationsData()))) {
                AbilityCost costFirst = list.getFirst();
                if (costFirst instanceof EnerCost enerCost) {
                    StringBuilder costString = new StringBuilder();
                    // The strings of the other costs are added to the first cost's string for this
                    // one check.
                    for (int i = 1; i < list.size(); i++) {
                        costString.append(((EnerCost) list.get(i)).getCostString().getValue());
                    }

                    // An empty combined string adds nothing, so the group is left to the per-cost
                    // check below.
                    if (!costString.isEmpty()) {
                        ModifiableVariable.ModifiableValueReference<String> valueRef = enerCost.getCostString()
                                .addValue(costString.toString());
                        boolean canBePaid = costFirst.canBePaid();
                        // The added value is removed before the early return, so the first cost is
                        // left unchanged.
                        enerCost.getCostString().removeValue(valueRef);

                        if (!canBePaid) {
                            return false;
                        }
                    }
                } else {
                    // The other costs add their min under DEFAULT logic and their max otherwise;
                    // for the first cost itself, only non-DEFAULT logic adds its max. For example,
                    // a DEFAULT first cost plus two DEFAULT costs with min 1 and max 2 gains 2 on
                    // min and 4 on max.
                    int totalMinCount = costFirst.getChoiceLogic() == AbilityConst.ChoiceLogic.DEFAULT
                            ? 0 : costFirst.getCostMaxCount();
                    int totalMaxCount = 0;
                    for (int i = 1; i < list.size(); i++) {
                        AbilityCost cost = list.get(i);
                        totalMinCount += cost.getChoiceLogic() == AbilityConst.ChoiceLogic.DEFAULT
                                ? cost.getCostMinCount() : cost.getCostMaxCount();
                        totalMaxCount += cost.getCostMaxCount();
                    }
                    ModifiableVariable.ModifiableValueReference<Integer> valueRefMinCount =
                            costFirst.getModifiableCostMinCount().addValue(totalMinCount);
                    ModifiableVariable.ModifiableValueReference<Integer> valueRefMaxCount =
                            costFirst.getModifiableCostMaxCount().addValue(totalMaxCount);
                    boolean canBePaid = costFirst.canBePaid();
                    // Removed before any return, so the first cost keeps its own counts.
                    costFirst.getModifiableCostMinCount().removeValue(valueRefMinCount);
                    costFirst.getModifiableCostMaxCount().removeValue(valueRefMaxCount);

                    if (!canBePaid) {
                        return false;
                    }
                }
            }
        }

        // Starts true and turns false once any cost reports false; a null answer from a cost
        // leaves it unchanged.
        lastCanBePaidPrivately = true;
        for (AbilityCost cost : dataCosts) {
            // Cleared before each check so the private answer comes from this run only.
            cost.setCanBePaidPrivately(null);
            if (!cost.canBePaid()) {
                return false;
            }
            if (cost.getCanBePaidPrivately() != null && !cost.getCanBePaidPrivately()) {
                lastCanBePaidPrivately = false;
            }
        }
        return true;
    }

    /**
     * Starts the chain of paying all costs in this list.
     */
    public void payAll() {
        // Reset so a repeated payAll starts again from the first cost with empty paid data.
        totalPaidCosts = 0;
        resetPaidCostData();
        if (!dataCosts.isEmpty()) {
            dataCosts.getFirst().internalPay();
        } else {
            // An empty list completes at once, and the finish handler still runs.
            markCostAsCompleted(null);
        }
    }

    /**
     * Marks a cost as completed on its completion. The completed cost is checked if it is
     * actually paid, and if so, will trigger the next cost to pay. If all costs have been completed,
     * it returns the original handler set onto this after this is completed.
     * @param cost the cost that finished, or null if there is none
     */
    public void markCostAsCompleted(AbilityCost cost) {
        // The chain ends on a null cost, on a cost left unpaid, or when the count reaches the
        // size. The counter is only incremented for a paid cost, and it then indexes the next
        // cost.
        if (cost == null || !cost.isPaid() || ++totalPaidCosts >= dataCosts.size()) {
            if (handler != null) {
                // After a partial payment the recorded data is wiped, so getPaidCostData only ever
                // holds a complete payment.
                if (!isPaid()) {
                    resetPaidCostData();
                }
                // The handler runs through FX.run and is then cleared, so it fires at most once
                // per setOnCostHandledAll; with no handler set, nothing happens.
                FX.run(() -> {
                    handler.run();
                    handler = null;
                });
            }
        } else {
            dataCosts.get(totalPaidCosts).internalPay();
        }
    }

    /**
     * Gets whether all of the costs in this cost list were paid.
     * @return true if all costs were paid, otherwise false
     */
    public boolean isPaid() {
        // An empty list counts as paid even before payAll.
        return totalPaidCosts >= dataCosts.size() || dataCosts.isEmpty();
    }

    /**
     * Gets whether the cost list holds any visually significant costs.
     * @return true if any cost is considered visually significant, otherwise false
     */
    public boolean isVisuallySignificant() {
        return dataCosts.stream().anyMatch(AbilityCost::isVisuallySignificant);
    }

    /**
     * Gets the underlying data for this cost list.
     * @return the underlying list of costs
     */
    public List<AbilityCost> getDataArray() {
        // Returns the live list rather than a copy; changes to it affect this cost list.
        return dataCosts;
    }

    /**
     * Sets the handler that runs once the handling of all costs has finished. The handler
     * is cleared after it runs.
     * @param handler finish handler
     */
    public final void setOnCostHandledAll(Runnable handler) {
        this.handler = handler;
    }

    /**
     * Sets source cost lists that are the source of these data cost lists, if relevant.
     * In practice, "source" data cost lists are the cost lists that can determine the payability
     * of other synthetic data cost lists.
     * @param dataCostLists the source data cost lists, or null to reset them
     */
    public void setSourceDataCostLists(List<AbilityCostList> dataCostLists) {
        sourceDataCostLists = dataCostLists;
    }

    /**
     * Gets the source data cost lists that these data cost lists are based off of, if relevant.
     * In practice, "source" data cost lists are the cost lists that can determine the payability
     * of other synthetic data cost lists. Null value can happen if the source data cost lists were
     * not provided beforehand.
     * @return a list of source data cost lists on which these data cost lists are based, or
     *         null if either no such lists exist or the lists have not been provided
     */
    public List<AbilityCostList> getSourceDataCostLists() {
        return sourceDataCostLists;
    }

    @Override
    public void dispose() {
        dataCosts.forEach(AbilityCost::dispose);
        // After this the list is empty, so isPaid and canBePaid both return true.
        dataCosts.clear();
        paidCostData.clear();
        handler = null;
        sourceDataCostLists = null;
    }

    /**
     * Returns true if the group is empty or any of its cost lists can be paid.
     * @param dataCostLists cost lists to verify
     * @return true if payable, otherwise false
     */
    public static boolean canPayDataCostLists(List<AbilityCostList> dataCostLists) {
        // An empty group counts as payable. Each canBePaid call also refreshes that list's private
        // flag.
        return dataCostLists.isEmpty() || dataCostLists.stream().anyMatch(AbilityCostList::canBePaid);
    }

    /**
     * Returns true if the group is empty or any of its cost lists can be paid privately.
     * @param dataCostLists cost lists to verify
     * @return true if payable privately, otherwise false
     */
    public static boolean canPayDataCostListsPrivately(List<AbilityCostList> dataCostLists) {
        return dataCostLists.isEmpty() || dataCostLists.stream()
                .anyMatch(costList -> costList.canBePaid() && costList.canBePaidPrivately());
    }
}
