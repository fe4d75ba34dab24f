/*
 * Wraps the whole description in an @? … @@ block. DescriptionParser applies the shared INSTANCE
 * when an ability is use limited.
 */
package open.batoru.catalog.description;

import open.batoru.data.ability.Ability;

/**
 * Disables the given ability description string.
 */
public class DisabledDescriptionModifier implements DescriptionModifier {
    
    public static final DisabledDescriptionModifier INSTANCE = new DisabledDescriptionModifier();
    
    @Override
    public String processModifier(Ability ability, String description) {
        // The ability argument is not read, so the same text always gives the same result.
        return "@?" + description + "@@";
    }

}
