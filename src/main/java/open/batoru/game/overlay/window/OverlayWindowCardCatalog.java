package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import open.batoru.ImageCache;
import open.batoru.catalog.CardSorter;
import open.batoru.catalog.Catalog;
import open.batoru.catalog.SearchFilter;
import open.batoru.core.Disposable;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

/**
 * A custom overlay window for displaying a card catalog interface.
 *
 * <p> This window enables users to search, select, and navigate through card lists while
 * sorting and filtering cards based on predefined criteria.
 */
public class OverlayWindowCardCatalog extends OverlayWindow implements Catalog {

    /**
     * A horizontal list to display catalog entries.
     */
    private final ListView<Card> listView = new ListView<>();

    /** Holds the {@code imageSets} cards have been picked so far. */
    private final Set<String> pickedCards = new HashSet<>();

    /** Number of cards a player needs to pick. */
    private final int minPicks;

    /** An auxiliary container whose children are cleared on dispose. */
    private final HBox content;

    /** A search field used to filter catalog results. */
    private final TextField fieldSearch;

    /** Holds the currently sorted card list in this catalog. */
    private List<Card> sortingList;

    /** A filter applied to the card catalog for searching and selecting cards. */
    private SearchFilter filter;

    /** The image set prefix used for sorting bias in this catalog. */
    private String imageSetBias = "";

    /** Caches the original description. */
    private String originalDescription;

    /** A listener for changes in the search field text input. */
    private ChangeListener<String> listenerSearchText;

    /** Set once this window has been disposed, so that cells release their entries. */
    private boolean isDisposed;


    /**
     * Creates a new card catalog overlay window.
     *
     * @param title the title of the overlay window
     * @param description the description text of the overlay window
     * @param minPicks the number of cards that have to be picked
     */
    public OverlayWindowCardCatalog(String title, String description, int minPicks) {
        // For minPicks other than 1 a counter line is appended, e.g. minPicks 3 starts the
        // description as description + "\n0 / 3".
        super(title, description + (minPicks == 1 ? "" : "\n0 / " + minPicks));
        // Kept only when minPicks > 1, because only then does the click handler rebuild the
        // counter line from it. Otherwise it stays null.
        if(minPicks > 1) originalDescription = description;
        this.minPicks = minPicks;

        // Search field
        fieldSearch = new TextField();
        fieldSearch.setMaxWidth(300);
        fieldSearch.setPromptText("Search...");
        // The lambda dereferences filter, so setSearchFilter must be called before any text is
        // typed. It is kept in a field so dispose can remove exactly this listener.
        listenerSearchText = (ov, ol, nw) -> filter.search(nw);
        fieldSearch.textProperty().addListener(listenerSearchText);
        getContentNode().getChildren().add(fieldSearch);

        content = new HBox();
        // Paired with the detach in dispose, which clears the children first.
        UtilDispose.TEMP.attachChildDisposeListener(content);

        // Card list
        listView.setStyle("-fx-background-color: black;");
        listView.setOrientation(Orientation.HORIZONTAL);
        listView.setPrefHeight(115);
        listView.setFocusTraversable(false);
        // With no selection model, list selection plays no part in picking. Picks live only in
        // pickedCards and show as entry backgrounds.
        listView.setSelectionModel(null);
        // ListView reuses cells. Each cell owns one CatalogEntry for its whole life and only swaps
        // the card shown through setCard.
        listView.setCellFactory(cardListView -> new ListCell<>() {

            private final CatalogEntry entry;

            {
                setStyle("-fx-background-color: black;");
                setPadding(Insets.EMPTY);
                setFocusTraversable(false);
                entry = createNewCatalogEntry();
            }

            @Override
            public void updateItem(final Card item, final boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setGraphic(entry);
                    entry.setCard(item);
                } else {
                    setGraphic(null);

                    /*
                    In order to save memory we disable the ImageCache reference,
                    as soon as the modal window will be closed.
                    */
                    if (isDisposed) entry.dispose();
                }
            }
        });
        // Starts disabled. It is enabled only when the pick count equals minPicks exactly, or
        // through forceFakeChoice.
        getConfirmButton().setDisable(true);
        getContentNode().getChildren().add(listView);
    }

    /**
     * Sets the search filter for this catalog.
     *
     * @param filter the {@link SearchFilter} to be applied
     */
    public void setSearchFilter(SearchFilter filter) {
        this.filter = filter;
    }

    /**
     * Retrieves the current search filter associated with this catalog.
     *
     * @return the {@link SearchFilter} used for card search
     */
    public SearchFilter getSearchFilter() {
        return filter;
    }

    /**
     * Creates a new {@link CatalogEntry} instance for displaying cards in the catalog.
     * <p>Override this to implement a different {@code CatalogEntry}
     *
     * @return a new {@code CatalogEntry} instance
     */
    protected CatalogEntry createNewCatalogEntry() {
        return new CatalogEntry();
    }

    /**
     * Resets the list of cards to be sorted in the catalog.
     * This typically reloads the card data and applies the current sorting preferences.
     */
    @Override
    public void resetSortingList() {
        // Sorted as a separate copy, so the list returned by CardLoader keeps its order.
        sortingList = new ArrayList<>(CardLoader.getDataCardObjects());
        if(imageSetBias.isEmpty()) {
            // With no bias a full reset uses random order, while updateSortingList sorts by name.
            CardSorter.sortByUniqueRandom(sortingList);
        } else {
            CardSorter.sortByImageSet(imageSetBias, sortingList);
        }
        listView.getItems().setAll(sortingList);
    }

    /**
     * Updates the sorting list in the catalog with a new set of cards.
     *
     * @param newList the new list of cards to be used for sorting and display
     */
    @Override
    public void updateSortingList(List<Card> newList) {
        // Sorts newList in place, so the caller's list is reordered.
        this.sortingList = newList;
        if(imageSetBias.isEmpty()) {
            CardSorter.sortByName(sortingList);
        } else {
            CardSorter.sortByImageSet(imageSetBias, sortingList);
        }
        listView.getItems().setAll(sortingList);
    }

    /**
     * Resets the scroll position of the catalog list view to the top.
     */
    @Override
    public void resetCatalogScroll() {
        // The list is horizontal, so index 0 is the leftmost entry.
        listView.scrollTo(0);
    }

    /**
     * Updates the message displaying the current card count.
     * <p>Override this to implement a functionality.
     *
     * @param count the current count of displayed cards
     */
    @Override
    public void updateCardsCountMessage(int count) {
    }

    /**
     * Retrieves the sorting list used in the catalog.
     *
     * @return the current list of cards in the catalog
     */
    @Override
    public List<Card> getSortingList() {
        return sortingList;
    }

    /**
     * Sets the image set prefix used as a `Bias` for the catalog's sorting.
     *
     * @param imageSetPrefix the prefix to bias the sorting preference
     */
    @Override
    public void setImageSetBias(String imageSetPrefix) {
        // An empty prefix means no bias. The value only takes effect at the next reset or update
        // of the sorting list.
        this.imageSetBias = imageSetPrefix;
    }

    /**
     * Locks or unlocks the catalog UI components based on the given parameter.
     *
     * @param set {@code true} to lock the UI, {@code false} to unlock
     */
    @Override
    public void setLocked(boolean set) {
        super.setLocked(set);
        fieldSearch.setDisable(set);
    }

    /**
     * Retrieves a set of picked card image set identifiers.
     *
     * @return a set of picked {@code imageSets}
     */
    public Set<String> getPickedCards() {
        // Returns the live set, so callers' changes affect hover and click behaviour.
        return pickedCards;
    }

    /**
     * Forces the given cards as the picked choice.
     *
     * @param choices a list of chosen card image sets
     */
    @Override
    public void forceFakeChoice(List<String> choices) {
        // Confirm is enabled however many choices are given.
        pickedCards.addAll(choices);
        this.getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }

    /**
     * Closes this catalog to free resources and event listeners.
     */
    @Override
    public void dispose() {
        super.dispose();
        // Set before clearing the items, so cells emptied by the clear below take the disposed
        // branch and release their entries.
        isDisposed = true;
        listView.getItems().clear();
        fieldSearch.textProperty().removeListener(listenerSearchText);
        listenerSearchText = null;
        content.getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(content);
    }

    /**
     * Represents an entry in the card catalog.
     * Each entry displays a card image with hover effects and click interactions.
     */
    protected class CatalogEntry extends StackPane implements Disposable {

        /** The card object associated with this catalog entry. */
        private Card cardObject;

        /** The image set identifier of this catalog entry. */
        private String imageSet;

        /** The {@link ImageView} node representing the card image.*/
        private final ImageView imageCard = new ImageView();

        public CatalogEntry() {
            setPadding(new Insets(5));

            // The clip below matches this 63 x 87 fit size, so the image gets rounded corners with
            // 9-pixel arcs.
            imageCard.setFitWidth(63);
            imageCard.setFitHeight(87);

            Rectangle clip = new Rectangle(63, 87);
            clip.setArcWidth(9);
            clip.setArcHeight(9);
            imageCard.setClip(clip);

            installMouseEvents();
            getChildren().add(imageCard);
        }

        /**
         * Installs the mouse event handlers for this catalog entry.
         */
        protected final void installMouseEvents() {
            setOnMouseEntered(event -> {
                // Picked entries keep their picked background, so hovering neither previews them
                // nor recolours them.
                if (isLocked() || pickedCards.contains(imageSet)) return;
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
                setBackground(UIConst.Style.BACKGROUND_HOVER);
            });
            setOnMouseExited(event -> {
                if (isLocked() || pickedCards.contains(imageSet)) return;
                setBackground(UIConst.Style.BACKGROUND_BLACK);
            });
            setOnMouseClicked(event -> {
                // Locking blocks both picking and unpicking.
                if(isLocked()) return;
                if(!pickedCards.contains(imageSet)) {
                    pickedCards.add(imageSet);
                    setBackground(UIConst.Style.BACKGROUND_MID);
                } else {
                    pickedCards.remove(imageSet);
                    // The pointer is still over the entry after the click, so an unpicked entry
                    // shows the hover background.
                    setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
                if(minPicks > 1) {
                    // For example, 2 picks of minPicks 3 give "\n2 / 3".
                    updateDescriptionText(originalDescription + '\n' + pickedCards.size() + " / " + minPicks);
                }
                // Confirm is enabled only at the exact count, so picking one too many disables it
                // again.
                getConfirmButton().setDisable(pickedCards.size() != minPicks);
            });
        }

        /**
         * Sets the card object associated with this entry and updates the displayed image.
         *
         * @param cardObject the {@link Card} object to be displayed in this entry
         */
        public void setCard(Card cardObject) {
            // A reference-equal card skips reloading the image when a cell is updated with the
            // same item.
            if(this.cardObject == cardObject) return;
            this.cardObject = cardObject;
            imageSet = cardObject.getImageSets().getPrimaryImageSet();
            imageCard.setImage(ImageCache.INSTANCE.getCardImage(imageSet));
            // A reused entry may still show another card's state, so the background is recomputed
            // from pickedCards.
            setBackground(pickedCards.contains(imageSet) ? UIConst.Style.BACKGROUND_MID : UIConst.Style.BACKGROUND_BLACK);
        }

        /**
         * Retrieves the card object associated with this entry.
         *
         * @return the {@link Card} object associated with this entry
         */
        protected Card getCardObject() {
            return cardObject;
        }

        /**
         * Returns the image set identifier of this catalog entry.
         *
         * @return the image set identifier of this catalog entry
         */
        protected String getImageSet() {
            return imageSet;
        }

        /**
         * Returns the {@link ImageView} node representing this card.
         *
         * @return the {@link ImageView} node representing this card
         */
        protected ImageView getCardImage() {
            return imageCard;
        }

        /**
         * Closes this entry.
         */
        @Override
        public void dispose() {
            // Drops the image and the handlers, which refer to this window's pickedCards.
            imageCard.setImage(null);
            setOnMouseEntered(null);
            setOnMouseExited(null);
            setOnMouseClicked(null);
        }
    }
}
