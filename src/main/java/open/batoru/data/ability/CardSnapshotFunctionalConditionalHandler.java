package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndexSnapshot;

/**
 * Represents a functional handler for a card index snapshot that has a value.
 * This interface may also attach custom snapshot logic besides passing filters.
 *
 * @see CardFunctionalConditionalHandler
 */
@FunctionalInterface
public interface CardSnapshotFunctionalConditionalHandler {
    /**
     * Executes the custom snapshot code.
     * @param cardIndex the card to check
     * @return the result
     */
    boolean check(CardIndexSnapshot cardIndex);
}
