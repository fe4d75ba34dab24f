/*
 * Changes the costs in a card's ability cost lists according to a mode, and undoes those changes
 * later. INCREASE, REDUCE and SET change every cost whose class matches a sample cost. INCREASE
 * appends a new sample cost to each list when nothing matched. DOUBLE adds each cost's default
 * amount to itself, and ALTERNATIVE appends a whole new cost list. Instance caches keep the value
 * handles, the changed costs and the added costs and lists, and restore reverses the work from
 * them, so each modify must be paired with a restore on the same lists.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.AbilityORCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;

public class CostModifier extends ConstantModifier{

    /**
     * Sample-cost supplier that is given the source card index.
     */
    @FunctionalInterface
    public interface SampleCostHandlerWithSource extends SampleCostHandler{
    
        @Override
        public default AbilityCost getCost(CardIndex sourceCardIndex){
            return handle(sourceCardIndex);
        }

        public AbilityCost handle(CardIndex sourceCardIndex);

    }

    /**
     * Sample-cost supplier that ignores the card index.
     */
    @FunctionalInterface
    public interface SampleCostHandlerNoSource extends SampleCostHandler{
    
        @Override
        public default AbilityCost getCost(CardIndex sourceCardIndex){
            return handle();
        }

        public AbilityCost handle();

    }

    /**
     * Private common supertype, so both supplier kinds fit in one field; its own default returns
     * null.
     */
    private interface SampleCostHandler{
    
        public default AbilityCost getCost(CardIndex sourceCardIndex){
            return null;
        }

    }

    /**
     * INCREASE and REDUCE add or take away the sample amount, and SET replaces the base value.
     * ALTERNATIVE adds a separate cost list, and DOUBLE adds the cost's own default amount.
     */
    public static enum ModifierMode{
        INCREASE, REDUCE, SET, ALTERNATIVE, DOUBLE;
    }

    private SampleCostHandler handlerSample;
    private AbilityCost costSample;
    private final ModifierMode mode;

    //cache
    private final Map<CardIndex, Integer> cacheOldCostListsNum = new HashMap();
    /**
     * Handles from changes to ener cost strings, keyed by cost, so restore can undo exactly that
     * change.
     */
    private final Map<AbilityCost, ModifiableVariable.ModifiableValueReference<String>> mapStringValueReferences = new HashMap();
    /**
     * Handles from changes to the minimum counts of all other cost kinds, keyed the same way.
     */
    private final Map<AbilityCost, ModifiableVariable.ModifiableValueReference<Integer>> mapIntegerValueReferences = new HashMap();
    /**
     * Costs this modifier appended to existing lists. modify skips them, so a repeated modify does
     * not change its own additions.
     */
    private final List<AbilityCost> cacheNewlyAddedCosts = new ArrayList();
    /**
     * Existing costs whose values this modifier changed. restoreCost touches only these and the
     * appended ones.
     */
    private final List<AbilityCost> cacheModifiedCosts = new ArrayList();
    /**
     * Whole lists added in ALTERNATIVE mode; restore removes them from the card's lists first.
     */
    private final List<AbilityCostList> cacheNewlyAddedCostLists = new ArrayList();

    public CostModifier(SampleCostHandlerNoSource handlerSample, ModifierMode mode){
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }

    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerNoSource handlerSample, ModifierMode mode){
        super(condition);
        this.handlerSample = handlerSample;
        this.mode = mode;
    }

    public CostModifier(SampleCostHandlerWithSource handlerSample, ModifierMode mode){
        this(AbilityConditionWithSource.ALWAYS_TRUE, handlerSample, mode);
    }

    public CostModifier(AbilityConditionWithSource condition, SampleCostHandlerWithSource handlerSample, ModifierMode mode){
        super(condition);
        this.handlerSample = handlerSample;
        this.mode = mode;
    }

    /**
     * DOUBLE needs no sample, because each cost grows from its own default. Any other mode throws
     * IllegalArgumentException here, and handlerSample stays null.
     */
    public CostModifier(ModifierMode mode){
        if (mode != ModifierMode.DOUBLE){
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }

    /**
     * Once the handler returns a non-null cost, that cost is reused on every later call, whatever
     * card index is passed. A null result lets the next call ask again.
     */
    public AbilityCost getCostSample(CardIndex sourceCardIndex){
        if (costSample == null && handlerSample != null){
            costSample = handlerSample.getCost(sourceCardIndex);
        }
        return costSample;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
       // A change in the number of cost lists since enable asks for a re-run, for example 1 at
       // enable and 2 now. A card with no record is compared against 0.
       return cardIndex.getIndexedInstance().getCost().size() != cacheOldCostListsNum.getOrDefault(cardIndex, 0);
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The count is taken before modify runs, so it does not include a list that ALTERNATIVE
        // mode appends.
        cacheOldCostListsNum.put(cardIndex, cardIndex.getIndexedInstance().getCost().size());
        modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cacheOldCostListsNum.remove(cardIndex);
        restore(cardIndex.getIndexedInstance().getCost());
    }

    public void modify(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility){
        if (mode != ModifierMode.ALTERNATIVE){
            // found records whether any existing cost matched, or in DOUBLE whether any cost was
            // seen. Only INCREASE uses it.
            boolean found = false;
            for (AbilityCostList costList : dataCostLists){
                for (AbilityCost cost : costList.getDataArray()){
                    if (cacheNewlyAddedCosts.contains(cost)){
                        continue;
                    }
                    if (mode != ModifierMode.DOUBLE){
                        AbilityCost sampleCost = getCostSample(sourceCardIndex);
                        // Costs match by exact runtime class, so a subclass of the sample's class
                        // is not treated as the same kind.
                        if (cost.getClass().equals(sampleCost.getClass())){
                            found = true;
                            modifyExistingCost(cost, sampleCost);
                        }
                    }else{
                        found = true;
                        doubleExistingCost(cost);
                    }
                }
            }
            // Example: INCREASE with a coin sample, on a card whose lists hold only ener costs,
            // matches nothing, so a fresh coin cost is appended to every list.
            if (!found && mode == ModifierMode.INCREASE){
                addNewCost(dataCostLists, sourceCardIndex, sourceAbility);
            }
        }else{
            addAlternativeCost(dataCostLists, sourceCardIndex, sourceAbility);
        }
    }

    private void modifyExistingCost(AbilityCost cost, AbilityCost sampleCost){
        // Ener costs are changed through their cost string. All other costs are changed through
        // their modifiable minimum count.
        if (cost instanceof EnerCost enerCost){
            String sampleCostString = ((EnerCost)sampleCost).getCostString().getValue();
            var reference = switch (mode) {
                case INCREASE ->
                    enerCost.getCostString().addValue(sampleCostString);
                case REDUCE ->
                    enerCost.getCostString().removeValue(sampleCostString);
                case SET ->
                    enerCost.getCostString().setBaseValue(sampleCostString);
                default ->
                    new ModifiableVariable.ModifiableValueReference(enerCost.getCostString().getValue());
            };
            mapStringValueReferences.put(enerCost, reference);
            // The ability's description is flagged only for costs that shouldModifyCardDescription
            // accepts.
            if (shouldModifyCardDescription(enerCost)){
                cost.getSourceAbility().addEnerCostDescriptionModifier();
            }
        }else{
            int sampleCostInteger = sampleCost.getCostMinCount();
            var reference = switch (mode) {
                case INCREASE ->
                    cost.getModifiableCostMinCount().addValue(sampleCostInteger);
                // REDUCE adds a negative value, so a minimum of 3 with a sample of 1 becomes 3 +
                // (-1) = 2.
                case REDUCE ->
                    cost.getModifiableCostMinCount().addValue(-sampleCostInteger);
                case SET ->
                    cost.getModifiableCostMinCount().setBaseValue(sampleCostInteger);
                default ->
                    new ModifiableVariable.ModifiableValueReference(cost.getCostMinCount());
            };
            mapIntegerValueReferences.put(cost, reference);
            if (cost instanceof CoinCost coinCost && shouldModifyCardDescription(coinCost)){
                cost.getSourceAbility().addCoinCostDescriptionModifier();
            }
        }
        cacheModifiedCosts.add(cost);
    }

    private void doubleExistingCost(AbilityCost cost){
        if (cost instanceof EnerCost enerCost){
            // The default value is added as an extra value: a default of 2 gives 2 + 2 = 4 while
            // nothing else changes it.
            mapStringValueReferences.put(enerCost, enerCost.getCostString().addValue(enerCost.getCostString().getDefaultValue()));
        }else{
            mapIntegerValueReferences.put(cost, cost.getModifiableCostMinCount().addValue(cost.getModifiableCostMinCount().getDefaultValue()));
        }
        cacheModifiedCosts.add(cost);
    }

    private void addNewCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility){
        for (AbilityCostList costList : dataCostLists){
            // The handler is called once for each list instead of reusing costSample, and any list
            // for which it returns null gets no new cost.
            AbilityCost cost = handlerSample.getCost(sourceCardIndex);
            if (cost == null){
                continue;
            }
            cost.setSourceAbility(sourceAbility);
            cost.setSourceCardIndex(sourceCardIndex);
            cost.setSourceCostList(costList);
            // The flag lets restoreCost drop an added cost that an undo leaves at zero or at an
            // empty string.
            cost.setIsAddedCost();
            costList.getDataArray().add(cost);
            cacheNewlyAddedCosts.add(cost);
            if (shouldModifyCardDescription(cost)){
                if (cost instanceof EnerCost){
                    cost.getSourceAbility().addEnerCostDescriptionModifier();
                }else if (cost instanceof CoinCost){
                    cost.getSourceAbility().addCoinCostDescriptionModifier();
                }
            }
        }
    }

    private void addAlternativeCost(List<AbilityCostList> dataCostLists, CardIndex sourceCardIndex, Ability sourceAbility){
        AbilityCostList costList = new AbilityCostList();
        AbilityCost cost = handlerSample.getCost(sourceCardIndex);
        if (cost == null){
            return;
        }
        // An OR cost is split into its alternatives, and all of them go into the one new list.
        if (cost instanceof AbilityORCost costOR){
            costList.getDataArray().addAll(List.of(costOR.getCostsList()));
        }else{
            costList.getDataArray().add(cost);
        }
        costList.setSourceAbility(sourceAbility);
        costList.setSourceCardIndex(sourceCardIndex);
        dataCostLists.add(costList);
        cacheNewlyAddedCostLists.add(costList);
    }

    public void restore(List<AbilityCostList> dataCostLists){
        // The added lists go first, so the loop below sees only the lists that remain.
        dataCostLists.removeAll(cacheNewlyAddedCostLists);
        for (AbilityCostList costList : dataCostLists){
            // The loop walks backwards, so remove(i) in restoreCost does not shift entries that
            // are still to be visited.
            for (int i = costList.getDataArray().size() - 1; i >= 0; i--){
                AbilityCost cost = costList.getDataArray().get(i);
                // Outside DOUBLE, only costs of the sample's class are candidates, and the sample
                // is looked up through getCostSample.
                if (mode == ModifierMode.DOUBLE || cost.getClass().equals(getCostSample(cost.getSourceCardIndex()).getClass())){
                    restoreCost(cost, costList, i);
                }
            }
        }
    }

    private void restoreCost(AbilityCost cost, AbilityCostList costList, int arrayId){
        // Costs this modifier neither added nor changed are left as they are.
        if (!cacheNewlyAddedCosts.contains(cost)){
            if (!cacheModifiedCosts.contains(cost)){
                return;
            }
            if (cost instanceof EnerCost enerCost){
                var valueReference = mapStringValueReferences.get(enerCost);
                if (valueReference != null){
                    // The handle may sit among the base values, as after SET, or among the added
                    // values, so both are checked before removal.
                    if (enerCost.getCostString().containsBaseValue(valueReference)){
                        enerCost.getCostString().removeBaseValue(valueReference);
                    }else if (enerCost.getCostString().containsAddedValue(valueReference)){
                        enerCost.getCostString().removeValue(valueReference);
                    }
                    // An added ener cost whose string is empty after the undo has nothing left to
                    // pay, so it leaves its list.
                    if (enerCost.isAddedCost() && enerCost.getCostString().getValue().isEmpty()){
                        costList.getDataArray().remove(arrayId);
                    }
                }else{
                    // A changed ener cost with no stored handle is dropped from its list.
                    costList.getDataArray().remove(arrayId);
                }
            }else{
                var valueReference = mapIntegerValueReferences.get(cost);
                if (valueReference != null){
                    if (cost.getModifiableCostMinCount().containsBaseValue(valueReference)){
                        cost.getModifiableCostMinCount().removeBaseValue(valueReference);
                    }else if (cost.getModifiableCostMinCount().containsAddedValue(valueReference)){
                        cost.getModifiableCostMinCount().removeValue(valueReference);
                    }
                    // An added cost whose minimum count falls to 0 after the undo is removed from
                    // its list.
                    if (cost.isAddedCost() && cost.getCostMinCount() == 0){
                        costList.getDataArray().remove(arrayId);
                    }
                }else{
                    costList.getDataArray().remove(arrayId);
                }
                if (cost instanceof CoinCost coinCost && shouldModifyCardDescription(coinCost)){
                    cost.getSourceAbility().removeCoinCostDescriptionModifier();
                }
            }
            cacheModifiedCosts.remove(cost);
        }else{
            // This branch handles a cost this modifier appended. If its value still equals the
            // sample, it is removed. Otherwise only the sample amount is taken back out: a coin
            // minimum raised elsewhere to 3, with a sample of 1, drops to 3 + (-1) = 2 and the
            // cost stays.
            AbilityCost costSample = getCostSample(cost.getSourceCardIndex());
            if (costSample instanceof EnerCost enerCostSample && cost instanceof EnerCost enerCost){
                if (enerCostSample.getCostString().getValue().equals(enerCost.getCostString().getValue())){
                    costList.getDataArray().remove(arrayId);
                }else{
                    enerCost.getCostString().removeValue(enerCostSample.getCostString().getValue());
                }
            }else{
                if (costSample.getCostMinCount() == cost.getCostMinCount()){
                    costList.getDataArray().remove(arrayId);
                }else{
                    cost.getModifiableCostMinCount().addValue(-costSample.getCostMinCount());
                }
            }
            cacheNewlyAddedCosts.remove(cost);
        }
        // Runs after both branches, clearing the ener description flag that modifyExistingCost or
        // addNewCost set.
        if (cost instanceof EnerCost enerCost && shouldModifyCardDescription(enerCost)){
            cost.getSourceAbility().removeEnerCostDescriptionModifier();
        }
    }

    /**
     * A description is changed only when the cost has a source ability, that ability is not a
     * CheckZoneAbility, and it has no attached player role.
     */
    private boolean shouldModifyCardDescription(AbilityCost enerCost){
        return enerCost.getSourceAbility() != null && !(enerCost.getSourceAbility() instanceof CheckZoneAbility)
                && enerCost.getSourceAbility().getSourceAttachPlayerRole() == null;
    }

    @Override
    public void dispose() {
        handlerSample = null;
        if (costSample != null){
            costSample.dispose();
            costSample = null;
        }
        cacheOldCostListsNum.clear();
        mapStringValueReferences.clear();
        mapIntegerValueReferences.clear();
        cacheNewlyAddedCosts.forEach(AbilityCost::dispose);
        cacheNewlyAddedCosts.clear();
        cacheModifiedCosts.forEach(AbilityCost::dispose);
        cacheModifiedCosts.clear();
        cacheNewlyAddedCostLists.forEach(AbilityCostList::dispose);
        cacheNewlyAddedCostLists.clear();
        super.dispose();
    }

}
