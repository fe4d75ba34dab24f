package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Represents a handler for an ability that describes a conditional action that should perform on a card index.
 *
 * @see CardFunctionalHandler
 */
@FunctionalInterface
public interface CardFunctionalConditionalHandler {
    /**
     * Defines an expression and returns a true or false value from the given card index
     * of its source card.
     * @param source the card providing this handler
     * @return expression value
     */
    boolean handle(CardIndex source);
}
