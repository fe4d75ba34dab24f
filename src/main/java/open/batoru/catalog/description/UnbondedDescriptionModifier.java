/*
 * Wraps the whole description in an @! … @@ block, using only the given text and ignoring the
 * ability argument.
 */
package open.batoru.catalog.description;

import open.batoru.data.ability.Ability;

/**
 * Labels the ability description string as unbonded.
 */
public class UnbondedDescriptionModifier implements DescriptionModifier {
    
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final UnbondedDescriptionModifier INSTANCE = new UnbondedDescriptionModifier();
    
    @Override
    public String processModifier(Ability ability, String description) {
        return "@!" + description + "@@";
    }
    
}
