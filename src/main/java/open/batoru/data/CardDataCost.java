package open.batoru.data;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;

/**
 * The list of card play cost straight from the file
 */
@SuppressWarnings({"unused", "Singleton"})
public class CardDataCost {

    /**
     * The list of strings that contain a collection of costs, each in a specific format
     */
    private final List<String> dataCardCost = new ArrayList<>();

    /**
     * Constructor
     */
    public CardDataCost() { }

    /**
     * Sets the costs
     * @param costStrings An array of verbatim cost strings
     */
    public void set(String... costStrings) {
        // Appends rather than replaces, so repeated calls accumulate cost strings.
        dataCardCost.addAll(List.of(costStrings));
    }

    /**
     * Returns the array of card costs
     * @return The array of card costs
     */
    public List<String> getDataArray() { return dataCardCost; }

    /**
     * Converts the string costs to a list of AbilityCostList
     */
    public List<AbilityCostList> exportAsCostListsDataArray() {
        // The Cost list type
        List<AbilityCostList> dataCostLists = new ArrayList<>();

        // Iterate through the raw string costs
        for (String costString : dataCardCost) {
            AbilityCostList costList = new AbilityCostList();

            // Parse coin costs
            int cacheCountCoinCosts = (int) costString.chars().filter(c -> c == "C".charAt(0)).count();
            if (cacheCountCoinCosts > 0) { costList.getDataArray().add(new CoinCost(cacheCountCoinCosts)); }

            // Parse ener costs
            String cacheColorCosts = costString.replace("C", "");
            // An empty string, or one made only of 'C', adds no ener cost, so its list can be
            // empty or coin-only.
            if (!cacheColorCosts.isEmpty()) { costList.getDataArray().add(new EnerCost(cacheColorCosts)); }

            // Add.
            dataCostLists.add(costList);
        }

        // With no cost strings, callers still get one list holding a zero ener cost rather than an
        // empty result.
        if (dataCostLists.isEmpty()) { dataCostLists.add(new AbilityCostList(new EnerCost(Cost.colorless(0)))); }

        return dataCostLists;
    }
}
