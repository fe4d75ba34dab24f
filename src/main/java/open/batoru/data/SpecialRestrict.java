package open.batoru.data;

import open.batoru.core.Deck;

/**
 * Functional interface for checking special restrictions on game data objects.
 * This interface defines the contract for evaluating a value string
 * against specific restriction criteria within the context of a deck.
 */
@FunctionalInterface
public interface SpecialRestrict {

	/**
	 * Checks the given value string against the restriction criteria.
	 *
	 * @param valuesString the string representation of values to be validated
	 * @param deck the deck context for which the restriction is being checked
	 * @return the result of the restriction check
	 */
	boolean check(String valuesString, Deck deck);

}
