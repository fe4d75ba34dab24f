/*
 * Static helpers that reorder card lists in place: by name, by an image set chosen with a prefix
 * bias, by a seeded shuffle, or deck image sets by type, level, power and name.
 */
package open.batoru.catalog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import open.batoru.UtilRandom;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;

public class CardSorter {
	
	/**
	 * Drawn once when the class loads. Shuffles in one run therefore reuse the same seed, so the
	 * same list size and starting order always give the same result.
	 */
	private static final long UNIQUE_SEED = UtilRandom.generateRandomSeed();
	
	public static void sortByName(List<Card> sortingList) {
		sortingList.sort(Comparator.comparing(Card::getName));
	}
	
	public static void sortByImageSet(String imageSetBias, List<Card> sortingList) {
		// Each card is keyed by the image set that getImageSetByPrefixBias picks for the bias,
		// compared as strings.
		sortingList.sort(Comparator.comparing(card -> card.getImageSets().getImageSetByPrefixBias(imageSetBias)));
	}
	
	public static void sortByUniqueRandom(List<Card> sortingList) {
		Collections.shuffle(sortingList, new Random(UNIQUE_SEED));
	}
	
	public static void sortDeck(List<String> deckArray) {
		/*
		 * Sorted by card type,
		 * followed by level, power, then alphabetical order of name
		 * 
		 * Notes: Level sorted in reverse
		 */
		deckArray.sort((is1, is2) -> {
			// Each comparison looks both cards up again from their image sets.
			Card c1 = CardLoader.getCardByImageSet(is1);
			Card c2 = CardLoader.getCardByImageSet(is2);
			
			if (c1.getType() == c2.getType()) {
				if (c1.getLevel() == c2.getLevel()) {
					if (Objects.equals(c1.getPower(), c2.getPower())) {
						if (c1.getName().equals(c2.getName())) {
							// Equal names fall back to the image set strings, so copies of one
							// printing end up next to each other in string order.
							return is1.compareTo(is2);
						}
						return c1.getName().compareTo(c2.getName());
					}
					return c1.getPower().compareTo(c2.getPower());
				}
				// Subtracts in reverse order: levels 3 and 1 give 1 − 3 = −2, so level 3 sorts
				// first.
				return c2.getLevel() - c1.getLevel();
			}
			return c1.getType().compareTo(c2.getType());
		});
	}

}
