/*
 * Builds a CardCatalog with its SearchFilter on the FX thread and applies filters one after
 * another, checking the sorting list's cards and order and the last number the catalog passed to
 * its callback. A filter stays in force until it is reset, so each check puts its filter back
 * (ANY_NUMBER, both guard flags true, a null type, an empty set or search) before the next one,
 * and the counts then come from the remaining filters only.
 */
package open.batoru.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;

class CardCatalogTest
{
    @BeforeAll
    static void loadCards() {
        CardLoader.load();
        ClientHarness.startToolkit();
    }

    private static List<String> imageSets(List<Card> cards) {
        return cards.stream().map(card -> card.getImageSets().getPrimaryImageSet()).toList();
    }

    @Test
    void searchFilterNarrowsAndSortsTheCatalogList() throws Exception {
        ClientHarness.runOnFX(() -> {
            // Built the way the Deck edit tab builds its catalog
            List<Integer> counts = new ArrayList<>();
            CardCatalog catalog = new CardCatalog(counts::add);
            SearchFilter filter = new SearchFilter(catalog);
            catalog.setSearchFilter(filter);
            assertEquals(CardLoader.getTotalCards(), catalog.getSortingList().size());

            // Without a set bias the filtered cards are sorted by name
            filter.filterType(CardConst.CardType.SIGNI);
            assertEquals(10, counts.getLast());
            assertEquals(catalog.getSortingList().stream().sorted(Comparator.comparing(Card::getName)).toList(), catalog.getSortingList());

            filter.filterLevel(3);
            // This order is the name order checked just above, not image-set order.
            assertEquals(List.of("OBS-D1-013", "OBS-D1-012", "OBS-D1-014"), imageSets(catalog.getSortingList()));
            filter.filterLevel(SearchFilter.ANY_NUMBER);

            filter.filterGuard(false, true);
            assertEquals(List.of("OBS-D1-005"), imageSets(catalog.getSortingList()));
            filter.filterGuard(true, true);
            filter.filterType(null);

            // A set sorts its cards by image set
            filter.filterSets("OBS-D1");
            // With the type filter reset, the OBS-D1 set leaves 14 cards, where SIGNI over all the
            // cards gave 10.
            assertEquals(14, counts.getLast());
            assertEquals(imageSets(catalog.getSortingList()).stream().sorted().toList(), imageSets(catalog.getSortingList()));

            filter.search("veyla");
            assertEquals(4, counts.getLast());
            filter.search("");

            // NOVA alone leaves 4 cards within the set, the same count as the name search.
            filter.filterLRIGType(CardConst.CardLRIGType.NOVA);
            assertEquals(4, counts.getLast());
            filter.filterLRIGType(null);
            filter.filterSets("");

            // "??" searches the image sets
            filter.search("??OBS-D1-013");
            assertEquals(List.of("OBS-D1-013"), imageSets(catalog.getSortingList()));
        });
    }
}
