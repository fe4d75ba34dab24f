package open.batoru.data.ability;

/**
 * Represents a handler for an ability that only describes an action.
 *
 * @see AbilityFunctionalConditionalHandler
 * @see CardFunctionalHandler
 */
public @FunctionalInterface interface AbilityFunctionalHandler {
    /**
     * Defines the function's code and executes it.
     * @param source source ability providing this handler
     */
    void handle(Ability source);
}
