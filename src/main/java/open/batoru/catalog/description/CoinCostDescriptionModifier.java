package open.batoru.catalog.description;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.CoinCost;

/**
 * Alters and highlights the coin cost (#C) section of a Batoru-encoded ability description string.
 * <p>
 *   It has three states.<br/>
 *   1) If the value of an ability's coin cost is the same as the default cost, the coin cost section is left without highlighting.<br/>
 *   2) If the value of an ability's coin cost is lower than the default value, the coin cost section is highlighted with {@code @G} color annotation.<br/>
 *   3) If the value of an ability's coin cost is higher than the default value, the coin cost section is highlighted with {@code @R} color annotation.<br/>
 * </p>
 *
 * @see EnerCostDescriptionModifier
 */
public class CoinCostDescriptionModifier implements DescriptionModifier {

    /**
     * Captures a run of "#C" tokens with their trailing whitespace, only where a half-width or
     * full-width colon follows later, so "#C" text after the cost section is not taken.
     */
    private static final Pattern PATTERN_COIN_COST = Pattern.compile("((?:#C\\s*)+)(?=[^[:：]]*[:：])");
    /**
     * Insertion point used when no default coin cost text was found: a " @[" not followed by "@",
     * or else the first colon.
     */
    private static final Pattern PATTERN_ALT_COST_END = Pattern.compile(" @\\[(?!@)|[:：]");

    /**
     * Stays null when the cached description is missing or holds no coin cost. processModifier
     * then inserts the cost instead of replacing it.
     */
    private String defaultCoinCostDescription;

    /**
     * Scans the cached ability description for the default coin cost section to compare against the modified coin cost
     * and assigns the result to field {@code defaultCoinCostDescription} if a match is found.
     *
     * @param ability ability to scan the cached ability description from
     */
    public CoinCostDescriptionModifier(Ability ability) {
        String description = ability.getCachedAbilityDescription();
        if (description == null) {
            return;
        }
        
        Matcher matcher = PATTERN_COIN_COST.matcher(description);
        if (matcher.find()) {
            defaultCoinCostDescription = matcher.group(1);
        }
    }

    /**
     * Modifies the given ability description string with the new modified cost and highlights the coin cost
     * section based on whether the current cost is lower than, matches, or higher than the default cost.
     *
     * @param ability ability power source
     * @param description ability description to alter
     * @return modified ability description
     */
    @Override
    public String processModifier(Ability ability, String description) {
        // Only the first CoinCost across all cost lists is shown.
        CoinCost coinCost = ability.getCostLists().stream()
            .flatMap(costList -> costList.getDataArray().stream())
            .filter(CoinCost.class::isInstance)
            .map(CoinCost.class::cast)
            .findFirst()
            .orElse(null);
        if (coinCost == null) {
            return description;
        }

        ModifiableInteger modCost = coinCost.getModifiableCostMinCount();
        int costValueDefault = modCost.getDefaultValue();
        int costValueModified = modCost.getValue();

        StringBuilder modifiedCoinCostDescription = new StringBuilder();

        String background;
        if (costValueModified < costValueDefault) {
            background = "@G";
        } else if (costValueModified > costValueDefault) {
            background = "@R";
        } else {
            background = null;
        }

        if (background != null) {
            modifiedCoinCostDescription.append(background);
        }

        // A zero cost still renders a symbol ("#C0") so the section does not vanish. For example,
        // default 1 and modified 2 give "@R#C #C @0".
        if (costValueModified != 0) {
            modifiedCoinCostDescription.append("#C ".repeat(costValueModified));
        } else {
            modifiedCoinCostDescription.append("#C0");
        }

        modifiedCoinCostDescription.append(background != null ? "@0 " : " ");

        // The captured text is used as a regex and the new text as a replacement. Neither contains
        // regex or "$" metacharacters. The captured trailing whitespace is replaced by the trimmed
        // result.
        if (defaultCoinCostDescription != null) {
            return description.replaceFirst(
                defaultCoinCostDescription,
                modifiedCoinCostDescription.toString().trim()
            );
        } else {
            // "$0" puts the matched end token back after the new cost. For example, "X:" becomes
            // "X #C:".
            return PATTERN_ALT_COST_END.matcher(description).replaceFirst(
                " " + modifiedCoinCostDescription.toString().trim() + "$0"
            );
        }
    }
    
}
