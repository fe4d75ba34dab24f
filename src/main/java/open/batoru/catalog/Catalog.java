/*
 * Operations a card catalog view exposes for its image set bias, sorting list, scroll position and
 * card count message.
 */
package open.batoru.catalog;

import java.util.List;

import open.batoru.data.Card;

public interface Catalog {
	
	void setImageSetBias(String imageSetBias);
	
	void resetSortingList();
	
	void resetCatalogScroll();
	
	List<Card> getSortingList();
	
	void updateSortingList(List<Card> cardObjects);
	
	void updateCardsCountMessage(int cardsCount);
	
}
