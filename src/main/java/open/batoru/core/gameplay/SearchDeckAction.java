package open.batoru.core.gameplay;

import java.util.List;

import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityCostList;

/**
 * Implemented by actions that search the deck and track the cards added during the search.
 */
public interface SearchDeckAction {

	public record AddedCardsDuringSearchData(CardIndex cardIndex, AbilityCostList costList) {}

	List<AddedCardsDuringSearchData> getDataCardsAddedDuringSearch();

	/**
	 * Implementors without a table return null, so callers must handle null.
	 */
	default DataTable<CardIndex> getDataTable() {
		return null;
	}
}
