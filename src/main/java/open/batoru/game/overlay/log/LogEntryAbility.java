package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Log entry showing a card image, name, optional action and ability description. With a distinct
 * source ability, a toggle swaps description and image. dispose() detaches handlers and images.
 */
public class LogEntryAbility extends LogEntry implements Disposable {
    private ImageView imageCard;
    private ToggleButton buttonSourceAbility;

    /**
     * General purpose log element that displays an ability and its description.
     * <p>
     * Card image for this ability is always displayed on left side of log item. See {@link #LogEntryAbility(boolean,
     * String, String, String, String, String, String)} for abilities with a separate source.
     *
     * @param isOwnCard              player ID (true = local player, false = remote player)
     * @param imageSet               card image code
     * @param cardName               card name
     * @param abilityDescription     effect description for this ability
     * @param action                 displayed action, like cost. Set at your discretion, {@code null} to skip
     */
    public LogEntryAbility(boolean isOwnCard, String imageSet, String cardName, String abilityDescription,
                           String action) {
        // Passes no source image or description, so the toggle is never built.
        this(isOwnCard,
             imageSet,
             cardName,
             null,
             abilityDescription,
             null,
             action);
    }

    /**
     * General purpose log element that displays an ability and its description.
     * <p>
     * If {@code abilitySourceImageSet} is not {@code null} and {@code abilitySourceDescription} differs from
     * {@code abilityDescription}, displays a button which allows toggling between both abilities.
     *
     * @param isOwnCard              player ID (true = local player, false = remote player)
     * @param imageSet               card image code
     * @param cardName               card name
     * @param abilitySourceImageSet  card image code for source ability ({@code null} to skip)
     * @param abilityDescription     effect description for this ability
     * @param abilitySourceDescription effect description for source ability
     * @param action                 displayed action, like cost. Set at your discretion, {@code null} to skip
     */
    public LogEntryAbility(boolean isOwnCard, String imageSet, String cardName, String abilitySourceImageSet, String abilityDescription, String abilitySourceDescription, String action) {
        // Half-opacity gradient layer, added first so it renders beneath the content.
        StackPane backgrounds = new StackPane();
        backgrounds.getChildren().add(createGradientBackground(true, isOwnCard));
        backgrounds.setOpacity(0.5);
        getChildren().add(backgrounds);

        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(10));

        VBox containerCenter = new VBox();
        StackPane containerDesc = createCardAbilityDescription(abilityDescription);
        imageCard = createCardImage(imageSet);

        // abilityDescription must be non-null whenever a source image is given, since equals is
        // called on it. Identical descriptions get no toggle because swapping would change
        // nothing.
        if (abilitySourceImageSet != null && !abilityDescription.equals(abilitySourceDescription)) {
            StackPane containerCardImage = new StackPane();
            buttonSourceAbility = new ToggleButton("🔗");
            buttonSourceAbility.setFont(Font.font("file:fonts/Symbola-12.ttf", 14));
            buttonSourceAbility.setMinSize(24, 24);
            buttonSourceAbility.setMaxSize(24, 24);
            buttonSourceAbility.setPadding(Insets.EMPTY);
            buttonSourceAbility.setFocusTraversable(false);
            StackPane.setMargin(buttonSourceAbility, new Insets(0, 0, 5, 5));
            StackPane.setAlignment(buttonSourceAbility, Pos.BOTTOM_LEFT);

            // The toggle button overlays the card image's bottom-left corner.
            containerCardImage.getChildren().addAll(imageCard, buttonSourceAbility);

            StackPane containerSourceAbility = createCardAbilityDescription(abilitySourceDescription);

            // The original image is kept so toggling back restores it without another cache
            // lookup.
            final Image refImageCard = imageCard.getImage();
            buttonSourceAbility.setOnAction(event -> {
                boolean isSelected = buttonSourceAbility.isSelected();
                // Replaces the child at index 1, the slot the description takes when an action
                // line sits above it at index 0.
                containerCenter.getChildren()
                               .set(1, isSelected ? containerSourceAbility : containerDesc);
                imageCard.setImage(isSelected ? ImageCache.INSTANCE.getCardImage(abilitySourceImageSet) : refImageCard);
                // The hover handler is reinstalled on every toggle so the preview follows
                // whichever card is shown.
                imageCard.setOnMouseEntered(mouseEvent -> UI.getTabGame()
                                                            .getFieldSceneOverlay()
                                                            .getCardPreview()
                                                            .update(isSelected ? abilitySourceImageSet : imageSet));
            });

            borderPane.setLeft(containerCardImage);
        } else {
            borderPane.setLeft(imageCard);
        }

        Text textCardName = new Text(cardName);
        textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        textCardName.setFill(Color.WHITE);
        // Long card names wrap at 250 and stay centered.
        textCardName.setWrappingWidth(250);
        textCardName.setTextAlignment(TextAlignment.CENTER);
        borderPane.setTop(textCardName);
        BorderPane.setMargin(textCardName, new Insets(0, 0, 5, 0));
        BorderPane.setAlignment(textCardName, Pos.CENTER);

        containerCenter.setPadding(new Insets(5, 0, 0, 0));

        // The action line goes above the description. The description shrinks from 80 to 70 to
        // make room.
        if (action != null) {
            Text textAction = new Text(action);
            textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
            textAction.setFill(Color.KHAKI);
            containerCenter.getChildren().add(textAction);

            containerDesc.setMinHeight(70);
            containerDesc.setMaxHeight(70);
        }

        // Added after the optional action so the description is always the last child.
        containerCenter.getChildren().add(containerDesc);
        borderPane.setCenter(containerCenter);
        BorderPane.setMargin(containerCenter, new Insets(0, 0, 0, 5));

        getChildren().add(borderPane);
    }

    /**
     * Specialized log element used to indicate ability resolution.
     *
     * @param isOwnCard player ID (true = local player, false = remote player)
     */
    public LogEntryAbility(boolean isOwnCard) {
        // Resolution header: a single text line with no card image, name or toggle.
        setAlignment(Pos.CENTER_LEFT);

        // Opacity is set on the gradient directly, since there is no wrapper pane here.
        StackPane background = createGradientBackground(true, isOwnCard);
        background.setOpacity(0.5);

        Text textAction = new Text("\ud83d\uddf2 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_RESOLVE") + ":");
        textAction.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        textAction.setFill(Color.KHAKI);
        StackPane.setMargin(textAction, new Insets(5, 5, 5, 10));

        getChildren().addAll(background, textAction);
    }

    @Override
    public void dispose() {
        // buttonSourceAbility exists only when the toggle was built. imageCard is null for
        // resolution headers.
        if (buttonSourceAbility != null) buttonSourceAbility.setOnAction(null);
        if (imageCard != null) {
            imageCard.setImage(null);
            imageCard.setOnMouseEntered(null);
        }
    }
}
