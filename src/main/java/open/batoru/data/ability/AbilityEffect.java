package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Plays an effect with access on its source card. Effects in Batoru can
 * play on their own without needing to tap into their source card's data.
 * See other interfaces extending this class for more specific handlers.
 */
interface AbilityEffect {
    /**
     * Defines an effect that is played by itself.
     * @param sourceCardIndex Card providing this effect
     */
    default void resolve(CardIndex sourceCardIndex) {
    }
}
