package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Card-centric log entry: one or two card images around action text, with optional arrows, custom
 * icons, a left icon and a description toggle. dispose() detaches handlers and images.
 */
public class LogEntryCard extends LogEntry implements Disposable {
    /**
     * Null when the entry is built with a null action. getCustomContent() then returns null and
     * addText cannot be used.
     */
    private HBox contentCustom;
    private ToggleButton buttonSourceAbility;

    private final ImageView imageCardLeft;
    private final ImageView imageCardRight;

    /**
     * General purpose log element that displays a single card and an action.
     * <p>
     * Card image for this card is always displayed on left side of log item. See
     * {@link #LogEntryCard(boolean, String, String, boolean, String, String, ArrowsDirection)} for card-to-card
     * entries.
     *
     * @param isOwnCard       player ID (true = local player, false = remote player)
     * @param imageSet        card image code
     * @param cardName        card name
     * @param action          displayed action, like name of phase. Set at your discretion
     * @param arrowsDirection direction of arrows displayed below the action
     */
    public LogEntryCard(boolean isOwnCard, String imageSet, String cardName, String action, ArrowsDirection arrowsDirection) {
        // Single-card form: no source card, so the right image slot is emptied and no icon or
        // toggle is shown.
        this(isOwnCard,
             imageSet,
             cardName,
             false,
             null,
             false,
             null,
             false,
             false,
             false,
             action,
             arrowsDirection);
    }

    /**
     * General purpose log element that displays two cards, one on each side, divided by the action.
     *
     * @param isOwnCard       player ID (true = local player, false = remote player)
     * @param imageSet        card image code, displayed on the left
     * @param cardName        card name
     * @param isOwnCardSource player ID of source card (true = local player, false = remote player)
     * @param imageSetSource  source card image code, displayed on the right
     * @param action          displayed action, like name of phase. Set at your discretion
     * @param arrowsDirection direction of arrows displayed below the action
     */
    public LogEntryCard(boolean isOwnCard, String imageSet, String cardName, boolean isOwnCardSource, String imageSetSource, String action, ArrowsDirection arrowsDirection) {
        this(isOwnCard,
             imageSet,
             cardName,
             isOwnCardSource,
             imageSetSource,
             false,
             null,
             false,
             false,
             false,
             action,
             arrowsDirection);
    }

    /**
     * General purpose log element that displays two cards, one on each side, divided by the action.
     * <p>
     * If {@code abilityDescription} is not {@code null} or {@code hasCost} is set, an icon is displayed on the left
     * side: ability icon, or cost icon / guard icon if {@code hasCost} is set. If additionally {@code abilityIsConst}
     * is set, displays a button which allows toggling ability description.
     *
     * @param isOwnCard       player ID (true = local player, false = remote player)
     * @param imageSet        card image code, displayed on the left
     * @param cardName        card name
     * @param isOwnCardSource player ID of source card (true = local player, false = remote player)
     * @param imageSetSource  source card image code, displayed on the right
     * @param isSelfSource    whether the source card is displayed semi-transparent
     * @param abilityDescription effect description that can be toggled instead of the action
     * @param abilityIsConst  sets whether a toggle button for ability description is displayed
     * @param hasCost         displays cost icon
     * @param isGuard         if {@code hasCost} is set, displays guard icon and guard action text
     * @param action          displayed action, like name of phase. If set to {@code null} skips this (and text below)
     *                        altogether
     * @param arrowsDirection direction of arrows displayed below the action.
     *                        If set to {@code ArrowsDirection.NONE} no arrows are added
     */
    public LogEntryCard(boolean isOwnCard, String imageSet, String cardName, boolean isOwnCardSource, String imageSetSource, boolean isSelfSource, String abilityDescription, boolean abilityIsConst, boolean hasCost, boolean isGuard, String action, ArrowsDirection arrowsDirection) {
        StackPane backgrounds = new StackPane();
        backgrounds.getChildren().add(createGradientBackground(true, isOwnCard));
        // The right gradient appears only when there is a source card. The layer is dimmed to half
        // only when an ability description is given.
        if (imageSetSource != null) backgrounds.getChildren().add(createGradientBackground(false, isOwnCardSource));
        if (abilityDescription != null) backgrounds.setOpacity(0.5);
        getChildren().add(backgrounds);

        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(10));

        imageCardLeft = createCardImage(imageSet);
        borderPane.setLeft(imageCardLeft);

        if (cardName != null) {
            Text textCardName = new Text(cardName);
            textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            textCardName.setFill(Color.WHITE);
            textCardName.setWrappingWidth(250);
            textCardName.setTextAlignment(TextAlignment.CENTER);
            borderPane.setTop(textCardName);
            BorderPane.setMargin(textCardName, new Insets(0, 0, 5, 0));
            BorderPane.setAlignment(textCardName, Pos.CENTER);
        }

        VBox content = new VBox();
        content.setPadding(new Insets(10, 0, 0, 0));
        content.setAlignment(Pos.TOP_CENTER);
        content.setSpacing(5);

        // A null action skips the whole center block: text, arrows and custom row. An empty string
        // keeps the arrows and custom row but omits the text.
        if (action != null) {
            if (!action.isEmpty()) {
                Text textAction = new Text(action);
                textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
                textAction.setFill(Color.KHAKI);
                // A guard replaces the supplied action text, but only when that text is non-empty.
                if (hasCost && isGuard) textAction.setText(LanguageParser.getString("UI_GAME_LOG_CARD_GUARD"));
                content.getChildren().add(textAction);
            }

            if (arrowsDirection != ArrowsDirection.NONE) {
                // Every value other than LEFT and NONE draws right-pointing arrows.
                Text textArrows = new Text(arrowsDirection == ArrowsDirection.LEFT ? "◀◀◀◀◀◀" : "▶▶▶▶▶▶");
                textArrows.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
                textArrows.setFill(Color.WHITE);
                content.getChildren().add(textArrows);
            }

            contentCustom = new HBox();
            contentCustom.setAlignment(Pos.CENTER);
            contentCustom.setPadding(new Insets(5, 0, 0, 0));
            contentCustom.setSpacing(5);
            content.getChildren().add(contentCustom);
        }

        borderPane.setCenter(content);

        StackPane containerRight = new StackPane();
        containerRight.setAlignment(Pos.BOTTOM_LEFT);

        // The right view always exists, so dispose and the toggle never see null. With no source,
        // its image is cleared.
        imageCardRight = createCardImage(imageSetSource);
        if (imageSetSource == null) imageCardRight.setImage(null);
        // A self-sourced card is drawn at 0.75 opacity.
        if (isSelfSource) imageCardRight.setOpacity(0.75);

        containerRight.getChildren().add(imageCardRight);
        borderPane.setRight(containerRight);

        if (abilityDescription != null || hasCost) {
            // No cost: ability icon. Cost: coin, or shield when guarding.
            final String stringIconLeft = !hasCost ? "\ud83d\uddf2" : (!isGuard ? "💰" : "🛡");

            Text textIcon = new Text(stringIconLeft);

            // The toggle is added to the entry itself, not the border pane. Its 12 px bottom
            // margin keeps it clear of the entry edge.
            if (abilityIsConst) {
                buttonSourceAbility = new ToggleButton("🔗");
                buttonSourceAbility.setFont(Font.font("file:fonts/Symbola-12.ttf", 14));
                buttonSourceAbility.setMinSize(24, 24);
                buttonSourceAbility.setMaxSize(24, 24);
                buttonSourceAbility.setPadding(Insets.EMPTY);
                buttonSourceAbility.setFocusTraversable(false);
                StackPane.setMargin(buttonSourceAbility, new Insets(0, 0, 12, 5));
                StackPane.setAlignment(buttonSourceAbility, Pos.BOTTOM_LEFT);

                StackPane containerSourceAbility = createCardAbilityDescription(abilityDescription);

                // The original left image is kept so deselecting restores it.
                final Image refImageLeft = imageCardLeft.getImage();
                buttonSourceAbility.setOnAction(event -> {
                    boolean isSelected = buttonSourceAbility.isSelected();
                    borderPane.setCenter(isSelected ? containerSourceAbility : content);

                    // While selected, the right card is hidden and unmanaged so the description
                    // takes its space.
                    containerRight.setVisible(!isSelected);
                    containerRight.setManaged(!isSelected);

                    // Shows the source card's image on the left; with no source card this leaves
                    // the left image empty.
                    imageCardLeft.setImage(isSelected ? imageCardRight.getImage() : refImageLeft);
                    imageCardLeft.setOnMouseEntered(mouseEvent -> UI.getTabGame()
                                                                    .getFieldSceneOverlay()
                                                                    .getCardPreview()
                                                                    .update(isSelected ? imageSetSource : imageSet));

                    // While selected, the icon switches to the button's own glyph.
                    textIcon.setText(isSelected ? buttonSourceAbility.getText() : stringIconLeft);
                });

                getChildren().add(buttonSourceAbility);
            }

            textIcon.setFont(Font.font("file:fonts/Symbola-12.ttf", 72));
            textIcon.setFill(Color.KHAKI);
            // Mouse-transparent so hovers and clicks reach the image and button beneath.
            textIcon.setMouseTransparent(true);
            StackPane.setAlignment(textIcon, Pos.CENTER_LEFT);
            // Without a left image the icon is raised 15 px. The -10 left margin pulls it toward
            // the entry's edge.
            StackPane.setMargin(textIcon, new Insets(0, 0, imageSet != null ? 0 : 15, -10));

            getChildren().add(textIcon);

            if (hasCost) {
                // Cost entries get a 20% dark-blue tint over the whole entry.
                setBackground(new Background(new BackgroundFill(Color.rgb(0, 0, 128, 0.2), null, null)));
            }

            // Shifts the content 35 px right so it does not sit under the icon.
            StackPane.setMargin(borderPane, new Insets(0, 0, 0, 35));
        }

        // Added last, so it draws over the backgrounds, icon and toggle.
        getChildren().add(borderPane);
    }

    /**
     * Returns layout pane that can be filled with custom icons depicting some specific card information.
     * @return HBox containing icons specific to this log item usage
     */
    public HBox getCustomContent() {
        return contentCustom;
    }

    /**
     * Adds information text to this log item - see {@link #addText(String, Color)} for more information.
     * @param textInfo text to add
     */
    public void addText(String textInfo) {
        addText(textInfo, Color.WHITE);
    }

    /**
     * Adds information text to this log item, in specified color and with fixed font size.
     * @param textInfo text to add
     * @param textColor color of text
     */
    public void addText(String textInfo, Color textColor) {
        // Default info text size is 21.
        addText(textInfo, textColor, 21);
    }

    /**
     * Adds information text to this log item, in specified color and with custom text size.
     * @param textInfo text to add
     * @param textColor color of text
     * @param textSize size of text
     */
    public void addText(String textInfo, Color textColor, int textSize) {
        Text text = new Text(textInfo);
        text.setFont(Font.font("file:fonts/Symbola-12.ttf", FontWeight.BOLD, textSize));
        text.setFill(textColor);
        // Valid only when the entry was built with a non-null action; otherwise contentCustom is
        // null.
        contentCustom.getChildren().add(text);
    }

    @Override
    public void dispose() {
        if (buttonSourceAbility != null) buttonSourceAbility.setOnAction(null);

        // Both image views are final and always created, so no null checks are needed here.
        imageCardLeft.setImage(null);
        imageCardLeft.setOnMouseEntered(null);
        imageCardRight.setImage(null);
        imageCardRight.setOnMouseEntered(null);
    }

    /**
     * Enum that describes the direction of text arrows in {@link #LogEntryCard(boolean, String, String, String,
     * ArrowsDirection)}.
     */
    public enum ArrowsDirection {
        /**
         * Arrows point left.
         */
        LEFT,
        /**
         * Arrows point right.
         */
        RIGHT,
        /**
         * No arrows.
         */
        NONE
    }
}
