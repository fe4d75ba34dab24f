package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Evaluates a condition relying on no external card source provided.
 */
@FunctionalInterface
public interface AbilityConditionNoSource extends AbilityCondition {
    /**
     * Evaluates the state of this condition. See {@link #eval()} for more documentation.
     */
    @Override
    default ConditionState getState(CardIndex source) {
        // The source card is ignored; eval alone decides the state.
        return eval();
    }

    /**
     * Evaluates the given condition and returns its state. If a condition fails, the ability can no
     * longer be used if the condition is crucial.
     * @return condition state
     */
    ConditionState eval();
}
