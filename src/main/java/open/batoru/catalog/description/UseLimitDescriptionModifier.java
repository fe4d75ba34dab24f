package open.batoru.catalog.description;

import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;

/**
 * Alters and highlights the use limit ({@code $G/$T}) substring in a Batoru-encoded ability description string.
 */
public class UseLimitDescriptionModifier implements DescriptionModifier {
    
    public static final UseLimitDescriptionModifier INSTANCE = new UseLimitDescriptionModifier();
    
    /**
     * Replaces the use limit ({@code $G/$T}) substring holding the default use limit with the base use limit,
     * highlighted with {@code @G}.
     *
     * @param ability ability power source
     * @param description ability description to alter
     * @return modified ability description
     */
    @Override
    public String processModifier(Ability ability, String description) {
        // "$" is escaped because the token is used both as a regex and in a replacement string,
        // where the escaped form yields a literal "$". For example, on a turn limit with default 1
        // and base 2, "$T1" becomes "@G$T2@0". Only the first occurrence changes, and it is
        // highlighted even when the two values are equal.
        String tokenDefault = ability.getUseLimitType() == AbilityConst.UseLimit.TURN ? "\\$T" : "\\$G";
        return description.replaceFirst(
            tokenDefault + String.valueOf(ability.getModifiableUseLimit().getDefaultValue()),
            "@G" + tokenDefault + String.valueOf(ability.getModifiableUseLimit().getBaseValue()) + "@0"
        );
    }
    
}
