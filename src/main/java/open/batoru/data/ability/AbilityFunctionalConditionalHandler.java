package open.batoru.data.ability;

/**
 * Represents a handler for an ability that describes a conditional action and returns a boolean.
 * @see AbilityFunctionalHandler
 */
@FunctionalInterface
public interface AbilityFunctionalConditionalHandler {
    /**
     * Defines an expression and returns a true or false value.
     * @param source source ability providing this handler
     * @return expression value
     */
    boolean handle(Ability source);
}
