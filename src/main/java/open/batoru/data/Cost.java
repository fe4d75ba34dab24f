/*
 * Static helpers that build cost strings by repeating one-character labels. Other helpers read
 * such strings back by length, by distinct characters or as per-color counts.
 */
package open.batoru.data;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

public class Cost {

    public static final String COIN = "C";

    public static final String ANY_COLORED = "A";

    public static final String KEY = "Y";

    public static String color(CardConst.CardColor color, int amount) {
        // An amount below 1, including a negative one, yields an empty string instead of throwing.
        return amount >= 1 ? String.valueOf(color.shortLabel).repeat(amount) : "";
    }

    public static String colorless(int amount) {
        return amount >= 1 ? String.valueOf(CardConst.CardColor.COLORLESS.shortLabel).repeat(amount) : "";
    }

    public static String coin(int amount) {
        return amount >= 1 ? COIN.repeat(amount) : "";
    }

    public static String anyColored(int amount) {
        return amount >= 1 ? ANY_COLORED.repeat(amount) : "";
    }

    public static String key() {
        return KEY;
    }


    /**
     * Measures only the length of the first entry in the card's cost table; an empty table counts
     * as 0.
     */
    public static int getOriginalCostAsNumber(Card cardObject) {
        return !cardObject.getCost().getDataArray().isEmpty()
                ? cardObject.getCost().getDataArray().getFirst().length() : 0;
    }

    public static String getUniqueCostString(String costString) {
        // Keeps the first occurrence of each character, in order, so "CCYC" becomes "CY".
        StringBuilder costStringUnique = new StringBuilder();
        HashSet<Character> cacheAddedStrings = new HashSet<Character>();
        for (char c : costString.toCharArray()) {
            if (cacheAddedStrings.add(c)) {
                costStringUnique.append(c);
            }
        }
        return costStringUnique.toString();
    }

    public static Map<CardConst.CardColor, Integer> getMappedColorsCount(String costString) {
        Map<CardConst.CardColor, Integer> map = new EnumMap<>(CardConst.CardColor.class);
        for(char c : costString.toCharArray()) {
            // Counts each character under the color its label maps to. The next loop then adds 0
            // for every color not seen, so every color ends up as a key.
            map.merge(CardConst.CardColor.getColorByShortLabel(c), 1, Integer::sum);
        }
        for(CardConst.CardColor color : CardConst.CardColor.values()) {
            map.putIfAbsent(color, 0);
        }
        return map;
    }


    private Cost() { }

}
