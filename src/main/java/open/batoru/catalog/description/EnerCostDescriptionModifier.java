package open.batoru.catalog.description;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.EnerCost;

/**
 * Alters and highlights the ener cost ({@code %} color symbols) section of a Batoru-encoded ability description string.
 * <p>
 *   Symbols of a color whose modified count is lower than the default count are highlighted green ({@code @G}), symbols
 *   beyond the default count and symbols of colors missing from the default cost are highlighted red ({@code @R}). A
 *   color reduced to zero is shown with a {@code 0} suffix.
 * </p>
 */
public class EnerCostDescriptionModifier implements DescriptionModifier {

    /**
     * Matches "%" plus a color letter, an optional "0" and whitespace, repeated, only where a
     * colon follows later.
     */
    private static final Pattern PATTERN_ENER_COST = Pattern.compile("((?:%[WRBGKX]0?\\s*)+)(?=[^[:：]]*[:：])");

    private static final Pattern PATTERN_COST_END = Pattern.compile("[:：]");

    private String defaultEnerCostDescription;
    /**
     * The LinkedHashSet keeps the first-seen order and drops repeats. For example, "%R %R %W"
     * gives [R, W], so the rebuilt cost keeps that color order.
     */
    private final HashSet<CardConst.CardColor> defaultOrderedColors = new LinkedHashSet<>();

    public EnerCostDescriptionModifier(Ability ability) {
        String description = ability.getCachedAbilityDescription();
        if (description == null) {
            return;
        }

        Matcher matcher = PATTERN_ENER_COST.matcher(description);
        if (matcher.find()) {
            this.defaultEnerCostDescription = matcher.group(1);
            for (String token : this.defaultEnerCostDescription.split(" ")) {
                if (token.charAt(0) == '%') {
                    CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(token.charAt(1));
                    this.defaultOrderedColors.add(color);
                }
            }
        }
    }

    /**
     * Modifies the given ability description string with the new modified cost and highlights the ener cost
     * section based on whether the current cost is lower than, matches, or higher than the default cost.
     *
     * @param ability ability power source
     * @param description ability description to alter
     * @return modified ability description
     */
    @Override
    public String processModifier(Ability ability, String description) {
        EnerCost enerCost = ability.getCostLists().stream()
            .flatMap(costList -> costList.getDataArray().stream())
            .filter(EnerCost.class::isInstance)
            .map(EnerCost.class::cast)
            .findFirst()
            .orElse(null);
        if (enerCost == null) {
            return description;
        }

        ModifiableString modCost = enerCost.getCostString();
        String costStringDefault = modCost.getDefaultValue();
        String costStringModified = modCost.getValue();

        Map<CardConst.CardColor, Integer> mapDefault = Cost.getMappedColorsCount(costStringDefault);
        Map<CardConst.CardColor, Integer> mapModified = Cost.getMappedColorsCount(costStringModified);

        StringBuilder modifiedEnerCostDescription = new StringBuilder();

        for (CardConst.CardColor color : this.defaultOrderedColors) {
            // Unboxing needs both maps to hold an entry for every color in the default order.
            int count = mapModified.get(color);
            // A color at zero in both costs is skipped, unless the whole modified cost is empty;
            // then it is still shown with a 0 suffix.
            if (count == 0 && mapDefault.get(color) == 0 && !costStringModified.isEmpty()) {
                continue;
            }
            // Every listed color writes at least one symbol. With default R=2, a modified 1 gives
            // "@G%R@0", 3 gives "%R %R @R%R@0", and 0 gives "@G%R0@0".
            for (int i = 0; i < Math.max(1, count); i++) {
                String background;
                if (count < mapDefault.get(color)) {
                    background = "@G";
                } else if (count > 0 && i + 1 > mapDefault.get(color)) {
                    background = "@R";
                } else {
                    background = null;
                }

                if (background != null) {
                    modifiedEnerCostDescription.append(background);
                }
                
                modifiedEnerCostDescription.append('%').append(color.shortLabel);
                if (count == 0) {
                    modifiedEnerCostDescription.append('0');
                }
                
                modifiedEnerCostDescription.append(background != null ? "@0 " : " ");
            }
        }
        // Colors absent from the default text are appended after the others, all red, in the map's
        // order.
        mapModified.forEach((color, count) -> {
            if (this.defaultOrderedColors.contains(color)) {
                return;
            }
            for (int i = 0; i < count; i++) {
                modifiedEnerCostDescription
                    .append("@R%").append(color.shortLabel).append("@0").append(' ');
            }
        });

        // The captured text is used as a regex and contains no metacharacters. The trimmed result
        // also drops the captured trailing whitespace.
        if (this.defaultEnerCostDescription != null) {
            return description.replaceFirst(
                this.defaultEnerCostDescription,
                modifiedEnerCostDescription.toString().trim()
            );
        } else {
            // "$0" puts the colon back after the inserted cost.
            return PATTERN_COST_END.matcher(description).replaceFirst(
                " " + modifiedEnerCostDescription.toString().trim() + "$0"
            );
        }
    }

}
