package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.EnterAbility;
import open.batoru.parsers.LanguageParser;

/**
 * Represents an overlay window that prompts the user to make a choice
 * based on an ability. It presents a series of choices with optional
 * images and descriptions.
 * <p> Common use case is choosing using a once-per-turn ability or not.
 */
public class OverlayWindowChoice extends OverlayWindow {

    /** An image representing the card that has the ability in context. */
    private final ImageView imageCard;

    /** A button used for confirming the choice. */
    private Button buttonYes;

    /** A button used for canceling choosing the ability or not. */
    private Button buttonNo;

    /**
     * Constructs an {@code OverlayWindowChoice} with a given title and ability, offering "yes" and "no".
     *
     * @param title the title of the overlay window
     * @param ability the ability that the player is choosing for, providing context
     */
    public OverlayWindowChoice(String title, Ability ability) {
        this(title, ability, null);
    }

    /**
     * Constructs an {@code OverlayWindowChoice} with a given title, ability, and choice options.
     *
     * @param title the title of the overlay window
     * @param ability the ability that the player is choosing for, providing context
     * @param listOptions a list of choice options to be displayed; if null or empty, defaults to "yes" and "no"
     */
    public OverlayWindowChoice(String title, Ability ability, List<String> listOptions) {
        // ability must not be null, since it is dereferenced below. A null title picks the key by
        // type: non-constant abilities get ACTIVATE and constant ones get USE.
        super(title != null ? title : LanguageParser.getString((!(ability instanceof ConstantAbility))
                ? "UI_GAME_WINDOW_ABILITY_TITLE_ACTIVATE"
                : "UI_GAME_WINDOW_ABILITY_TITLE_USE"), null);

        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        // Ability source card
        imageCard = createCardImage(ability.getSourceCardIndex());

        // Ability description
        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        // A fixed 300 x 80 size keeps long descriptions from resizing the window.
        descriptionDisplay.setMinSize(300, 80);
        descriptionDisplay.setMaxSize(300, 80);

        final String abilityDescription;
        // Constant abilities get the action-replacement form of the cached text. Enter abilities
        // with a known image set get a fresh description, and all others use the cached one.
        if(!(ability instanceof ConstantAbility)) {
            if(ability instanceof EnterAbility && ability.getSourceCardIndex().getImageSet() != null) {
                // Enter abilities of a known source card get a freshly formatted description
                abilityDescription = DescriptionParser.getAbilityDescription(ability);
            } else {
                abilityDescription = ability.getCachedAbilityDescription();
            }
        } else {
            abilityDescription = DescriptionParser.getActionReplacementAbilityDescription(ability.getCachedAbilityDescription());
        }
        descriptionDisplay.display(abilityDescription);

        container.getChildren().addAll(imageCard, descriptionDisplay);
        getContentNode().getChildren().add(container);

        // Buttons
        if(!(listOptions == null || listOptions.isEmpty())) {
            for(final String option : listOptions) {
                addButton(createButton(option));
            }
        } else {
            buttonYes = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES"));
            buttonNo = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));
            addButton(buttonYes);
            addButton(buttonNo);
        }
        // The choice is made only through the option buttons.
        hideConfirmButton();
    }

    /**
     * Locks the window, leaving only the "No" button enabled,
     * or the confirm button if there is no "No" button.
     */
    public void lockOptions() {
        setLocked(true);
        // After locking everything, only the way out is re-enabled.
        if(buttonNo != null) {
            buttonNo.setDisable(false);
        } else {
            getConfirmButton().setDisable(false);
        }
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
     * Sets the action to be performed when the "Yes" button is clicked.
     *
     * @param action the action to perform
     */
    public void setOnConfirm(Runnable action) {
        // Replaces any earlier action, and has no effect when custom options were given.
        if(buttonYes != null) buttonYes.setOnAction(event -> action.run());
    }

    /**
     * Sets the action to be performed when the "No" button is clicked.
     *
     * @param action the action to perform
     */
    public void setOnCancel(Runnable action) {
        if(buttonNo != null) buttonNo.setOnAction(event -> action.run());
    }

    /**
     * Disposes of the overlay window, removing event listeners.
     */
    @Override
    public void dispose() {
        super.dispose();
        imageCard.setOnMouseEntered(null);
    }
}
