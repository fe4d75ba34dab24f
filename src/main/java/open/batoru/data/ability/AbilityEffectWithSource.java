package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Plays an effect with source card access. Usually, these are implemented
 * by using lambdas instead of classes.
 */
@FunctionalInterface
public interface AbilityEffectWithSource extends AbilityEffect {
    /**
     * Defines an effect that is played by itself.
     * @param sourceCardIndex Card providing this effect
     */
    @Override
    default void resolve(CardIndex sourceCardIndex) {
        // The source card is forwarded unchanged to handle.
        handle(sourceCardIndex);
    }

    /**
     * Play the effect.
     * @param sourceCardIndex Card providing this effect
     */
    void handle(CardIndex sourceCardIndex);
}
