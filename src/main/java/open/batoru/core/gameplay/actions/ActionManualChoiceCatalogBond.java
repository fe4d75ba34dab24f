/*
 * Catalog choice limited to a fixed locked keyword filter, shown in the bond variant of the
 * catalog window and confirmed through the parent's shared confirm flow.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.catalog.SearchFilter;
import open.batoru.game.overlay.window.OverlayWindowCardCatalogBond;

public class ActionManualChoiceCatalogBond extends ActionManualChoiceCatalog {

    /**
     * Shared by the constructor and dispatch so both use the same filter.
     */
    private static final SearchFilter.LockedFiltersAction FILTERS_BONDS = filter -> {
        filter.applyKeywordFilter(new SearchFilter.AdvancedKeywordFilter("~{{", null));
    };

    public ActionManualChoiceCatalogBond() {
        // at least 1 card must be picked
        super(1, FILTERS_BONDS);
    }

    @Override
    protected void dispatch() {
        // The window is built without arguments, so this method does not pass the constructor's
        // minPicks to it.
        OverlayWindowCardCatalogBond window = new OverlayWindowCardCatalogBond();
        window.setSearchFilter(new SearchFilter(window));
        // assign filters
        window.getSearchFilter().applyFiltersInLockedState(FILTERS_BONDS);
        addWindowActions(window);
    }
}
