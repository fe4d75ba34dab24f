package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Defines an interface for evaluating whether a certain condition has been met.
 * Abilities may require a certain condition to be met for them to be executed.
 */
public interface AbilityCondition {
    /**
     * This enumeration describes the state of a condition. Depending on how it is set,
     * the state can inform the player whether a certain failed condition was the reason
     * why an ability could not be activated.
     */
    enum ConditionState {
        /**
         * Represents the condition having been met.
         */
        OK,
        /**
         * Represents the condition having not been met, but it does not completely invalidate
         * the ability being used. Useful if some functions of the ability would still work.
         */
        WARN,
        /**
         * Represents a condition not having been met, treating it as a disabling condition
         * that prevents the ability from being activated.
         */
        BAD,
    }

    /**
     * Checks whether the condition has been met by default, and returns an OK indicator by default.
     * @param source the card providing this condition
     * @return by default, returns an OK indicator
     */
    default ConditionState getState(CardIndex source) {
        // Implementations that don't override this never block an ability, whatever the source.
        return ConditionState.OK;
    }
}
