/*
 * Wraps the whole description in an @< … @@ block, using only the given text and ignoring the
 * ability argument.
 */
package open.batoru.catalog.description;

import open.batoru.data.ability.Ability;

/**
 * Suppresses the given ability description string.
 */
public class SuppressedDescriptionModifier implements DescriptionModifier {
    
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final SuppressedDescriptionModifier INSTANCE = new SuppressedDescriptionModifier();
    
    @Override
    public String processModifier(Ability ability, String description) {
        return "@<" + description + "@@";
    }

}
