package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Plays an effect with no source card access. Usually, these are implemented
 * by using lambdas instead of classes.
 */
@FunctionalInterface
public interface AbilityEffectNoSource extends AbilityEffect {
    /**
     * Defines an effect that is played by itself.
     * @param sourceCardIndex Card providing this effect
     */
    @Override
    default void resolve(CardIndex sourceCardIndex) {
        // The source card is dropped; handle runs without it.
        handle();
    }

    /**
     * Play the effect on its own.
     */
    void handle();
}
