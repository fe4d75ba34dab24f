package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Evaluates a condition relying on the source providing this condition.
 */
@FunctionalInterface
public interface AbilityConditionWithSource extends AbilityCondition {
    /**
     * A condition that will always return {@link ConditionState#OK}.
     */
    AbilityConditionWithSource ALWAYS_TRUE = source -> ConditionState.OK;

    @Override
    default ConditionState getState(CardIndex source) {
        // The card providing the condition is passed straight to eval, so implementations can
        // inspect it.
        return eval(source);
    }

    /**
     * Evaluates the given condition and returns its state. If a condition fails, the ability can no
     * longer be used if the condition is crucial.
     * @param source Card providing this condition
     * @return condition state
     */
    ConditionState eval(CardIndex source);
}
