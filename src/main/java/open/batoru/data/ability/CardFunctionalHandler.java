package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Represents a handler for an ability that describes an action that should do given a card index.
 *
 * @see CardFunctionalConditionalHandler
 */
@FunctionalInterface
public interface CardFunctionalHandler {
    /**
     * Defines the function's code with the given card index and executes it.
     * @param source the card providing this handler
     */
    void handle(CardIndex source);
}
