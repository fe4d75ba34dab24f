package open.batoru.game.overlay.window;

import javafx.scene.image.ImageView;

import open.batoru.ImageCache;
import open.batoru.data.Card;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * A custom overlay window for displaying a card catalog interface
 * in the context of choosing a student to bond.
 *
 * <p> This window enables users to search, select, and navigate through card lists while
 * sorting and filtering cards based on predefined criteria.
 */
public class OverlayWindowCardCatalogBond extends OverlayWindowCardCatalog {

    /**
     * Creates a new catalog specified for the {@code Bond} ability, which requires choosing a student.
     */
    public OverlayWindowCardCatalogBond() {
        // Exactly one pick and an empty description, so no counter line is appended.
        super(LanguageParser.getString("UI_GAME_WINDOW_BOND_TITLE"), "", 1);
    }

    // Uses entries that mark students which already have a bond
    @Override
    protected CatalogEntry createNewCatalogEntry() {
        return new BondCatalogEntry();
    }

    /**
     * Represents an entry in the card catalog.
     * Each entry displays a card image with hover effects and click interactions.
     */
    protected class BondCatalogEntry extends OverlayWindowCardCatalog.CatalogEntry {

        /** The image representing the student already has a bond. */
        private final ImageView iconBond = new ImageView(ImageCache.INSTANCE.getImageIcon("bond"));

        /**
         * Adds an icon to this catalog entry, shown in case the student has already a bond.
         */
        public BondCatalogEntry() {
            super();

            iconBond.setFitWidth(36);
            iconBond.setPreserveRatio(true);
            iconBond.setVisible(false);
            getChildren().add(iconBond);
        }

        /**
         * Sets the card object associated with this entry and updates the displayed image.
         *
         * @param cardObject the {@link Card} object to be displayed in this entry
         */
        @Override
        public void setCard(Card cardObject) {
            // Checked here as well, so the bond lookup below is skipped for an unchanged card.
            if(getCardObject() == cardObject) return;
            super.setCard(cardObject);

            // A student that already has a bond cannot be picked because its entry handlers are
            // removed. Hovering its image still previews the card.
            if(UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getData().hasStudentBond(getImageSet())) {
                setOnMouseEntered(null);
                setOnMouseExited(null);
                setOnMouseClicked(null);

                getCardImage().setOnMouseEntered(event -> {
                    UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(getImageSet());
                });
                getCardImage().setOpacity(.75d);
                iconBond.setVisible(true);
            } else {
                // A reused entry may have lost its handlers to a bonded student. They are
                // reinstalled only when missing.
                if(getOnMouseEntered() == null) installMouseEvents();
                getCardImage().setOnMouseEntered(null);
                getCardImage().setOpacity(1);
                iconBond.setVisible(false);
            }
        }

        /**
         * Closes this entry.
         */
        @Override
        public void dispose() {
            super.dispose();
            // The base dispose does not clear the image's own hover handler.
            getCardImage().setOnMouseEntered(null);
        }
    }
}
