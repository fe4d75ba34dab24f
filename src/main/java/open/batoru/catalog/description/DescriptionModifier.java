package open.batoru.catalog.description;

import open.batoru.data.ability.Ability;

/**
 * Interface instructing implementers to alter a given Batoru-encoded ability description string.
 */
public interface DescriptionModifier {
    
    /**
     * Returns the altered description. Implementations return a new string and leave the argument
     * unchanged.
     */
    String processModifier(Ability ability, String description);
    
}
