package open.batoru.catalog.description;

import java.util.regex.Pattern;

import open.batoru.data.ability.Ability;

/**
 * Disables the recollect section of the given ability description string, from the {@code &E} label to the end of
 * the description, with the {@code @?} ability disabled label.
 */
public class UnfulfilledRecollectDescriptionModifier implements DescriptionModifier {
    
    public static final UnfulfilledRecollectDescriptionModifier INSTANCE = new UnfulfilledRecollectDescriptionModifier();

    private static final Pattern PATTERN_RECOLLECT = Pattern.compile("(.*?)&E(.*?)@0(.*)", Pattern.DOTALL);

    /**
     * Wraps the part of the given ability description string starting at the first {@code &E} label in a
     * {@code @?} disabled block.
     *
     * @param ability ability power source
     * @param description ability description to alter
     * @return modified ability description
     */
    @Override
    public String processModifier(Ability ability, String description) {
        // The block runs from the first "&E" to the end of the text. For example, "A&Ex@0y"
        // becomes "A@?&Ex@0y@@".
        return PATTERN_RECOLLECT.matcher(description).replaceFirst("$1@?&E$2@0$3@@");
    }
    
}
