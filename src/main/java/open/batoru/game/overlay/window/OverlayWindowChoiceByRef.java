package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

/**
 * Represents an overlay window that prompts the user to make a choice
 * during an ability's reference resolution.
 * <br> For example, when choosing between two active abilities
 * that both correspond to the same ability reference.
 */
public class OverlayWindowChoiceByRef extends OverlayWindow {

    /** The selectable ability source image, associated with the reference type. */
    private final ImageView imageCardSourceAbilityRef;

    /** The selectable card image, associated with the reference type. */
    private final ImageView imageCard;

    /** The reference source ability image. */
    private final ImageView imageCardSourceAbility;

    /**
     * Constructs a new {@code OverlayWindowChoiceByRef} instance.
     *
     * @param titleRefType    a short description of what kind of reference has to be selected.
     *                        <br> <b>Note:</b> The title will be formatted as {@code titleRefType}
     *                        followed by the localized reference title
     * @param cardIndex       the card selectable as a reference
     * @param sourceAbility   the ability that is currently selecting a reference
     * @param listSourceAbilityRef array of source abilities as a reference
     * @param listOptions     a list of choice options that can be selected
     */
    public OverlayWindowChoiceByRef(String titleRefType, CardIndex cardIndex, Ability sourceAbility,
                                    Ability[] listSourceAbilityRef, List<String> listOptions) {
        // A titleRefType of "Target" gives the title "Target " plus the localized reference title.
        // The description appends "target" with no separator. titleRefType must not be null.
        super(titleRefType + " " + LanguageParser.getString("UI_GAME_WINDOW_REF_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_REF_DESC") + titleRefType.toLowerCase());

        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        // Selectable source ability reference
        final StackPane containerAbilityRef = new StackPane();
        containerAbilityRef.setMinWidth(87);
        // Only the first reference ability is shown, so the array needs at least one element or
        // ArrayIndexOutOfBoundsException is thrown.
        imageCardSourceAbilityRef = createCardImage(listSourceAbilityRef[0].getSourceCardIndex());
        containerAbilityRef.getChildren().add(imageCardSourceAbilityRef);

        // Selectable card index reference
        final StackPane containerCardIndex = new StackPane();
        containerCardIndex.setBackground(UIConst.Style.BACKGROUND_RED_DEEP);
        containerCardIndex.setPadding(new Insets(1));

        // The rounded clip sits on the padded container, so the 1-pixel red border follows the
        // rounded card corners.
        Rectangle clip = new Rectangle(65, 89);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        containerCardIndex.setClip(clip);

        imageCard = createCardImage(cardIndex);

        containerCardIndex.getChildren().add(imageCard);

        // Chosen ability source card
        imageCardSourceAbility = createCardImage(sourceAbility.getSourceCardIndex());

        // Left to right: the reference source, an arrow, the source of the ability now choosing, a
        // curved arrow, then the selectable card.
        container.getChildren().addAll(containerAbilityRef,
                createHeaderText("▶", 12, Color.KHAKI),
                imageCardSourceAbility,
                createHeaderText("⤸", 48, Color.RED),
                containerCardIndex);
        VBox.setMargin(container, new Insets(0, 0, 0, -127));

        getContentNode().getChildren().add(container);

        // There are no default options here. listOptions must not be null, and each entry becomes
        // one button.
        for(final String option : listOptions) addButton(createButton(option));
        // The choice is made only through the option buttons.
        hideConfirmButton();
    }

    /**
     * Creates and styles a header text element for display in the overlay.
     *
     * @param string the text content
     * @param size the font size of the text
     * @param color the color of the text
     * @return a styled {@link Text} instance
     */
    private Text createHeaderText(String string, int size, Color color) {
        Text text = new Text(string);
        text.setFont(Font.font("DejaVu", FontWeight.BOLD, size));
        text.setFill(color);
        return text;
    }

    /**
     * Forces a predetermined choice by firing the chosen button.
     *
     * @param choices the list of choices, whose first element is the index of the button to fire
     */
    @Override
    public void forceFakeChoice(List<String> choices) {
        // The first element is the button index as a decimal string. A non-numeric value throws
        // NumberFormatException, and an empty list throws NoSuchElementException.
        getButton(Integer.parseInt(choices.getFirst())).fire();
    }

    /**
     * Disposes of the overlay window, removing event listeners.
     */
    @Override
    public void dispose() {
        super.dispose();
        // Clears the hover handlers on all three card images.
        imageCardSourceAbilityRef.setOnMouseEntered(null);
        imageCard.setOnMouseEntered(null);
        imageCardSourceAbility.setOnMouseEntered(null);
    }
}
