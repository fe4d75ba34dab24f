/*
 * Shows a number-entry window: a centered text field between a minus and a plus button that step
 * the value by a fixed amount. A TextFormatter vetoes any edit that would leave text other than
 * digits, with a leading minus allowed only when negatives are allowed. The step buttons read the
 * current value through getChosenNumber and write the clamped sum back into the field. Locking
 * disables all three controls, and dispose clears the button handlers.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import open.batoru.core.Disposable;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowFreeChoiceNumber extends OverlayWindow implements Disposable {
    private final TextField textField = new TextField();
    private final Button buttonMinus, buttonPlus;

    public OverlayWindowFreeChoiceNumber(int buttonStep, boolean allowNegativeValues) {
        super(LanguageParser.getString("UI_GAME_WINDOW_DECLARE_NUMBER_TITLE"), null);

        textField.setPromptText("0");
        // Both patterns also match the empty string, and the signed one matches a lone "-", so
        // getChosenNumber must cope with those partial inputs.
        String pattern = allowNegativeValues ? "-?\\d*" : "\\d*";
        // Returning null from the filter rejects the whole edit, so a typed "a" or a second "-"
        // leaves the text unchanged.
        textField.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> change.getControlNewText().matches(pattern) ? change : null));
        textField.setAlignment(Pos.CENTER);
        textField.setMaxWidth(100);

        buttonMinus = createStepButton("\u2796", -buttonStep);
        buttonPlus = createStepButton("\u2795", buttonStep);
        HBox content = new HBox();
        content.setAlignment(Pos.CENTER);
        content.setSpacing(10);
        content.getChildren().addAll(buttonMinus, textField, buttonPlus);

        getContentNode().getChildren().add(content);
    }

    private Button createStepButton(String text, int step) {
        Button button = new Button(text);
        button.setMaxWidth(10);
        button.getStyleClass().add("button_game_ui");
        button.setOnAction(e -> {
            int oldValue = getChosenNumber();
            // The sum is widened to long so it cannot wrap: with the field at 2147483647 and a
            // step of 1 the sum is 2147483648L, which clamps back to Integer.MAX_VALUE.
            textField.setText(String.valueOf(Math.clamp((long) oldValue + step, Integer.MIN_VALUE, Integer.MAX_VALUE)));
        });
        return button;
    }

    @Override public void setLocked(final boolean set) {
        super.setLocked(set);
        textField.setDisable(set);
        buttonMinus.setDisable(set);
        buttonPlus.setDisable(set);
    }

    public int getChosenNumber() {
        String text = textField.getText();
        // A blank field or a lone minus counts as zero, matching the "0" prompt text.
        if (text.isEmpty() || text.equals("-")) return 0;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // The formatter allows only digits and a leading minus, so parsing fails only when the
            // value is out of int range, e.g. "99999999999" yields MAX_VALUE and "-99999999999"
            // yields MIN_VALUE.
            return text.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    @Override public void forceFakeChoice(List<String> choices) {
        // Only the first choice is used, and the list must not be empty or getFirst throws; the
        // field is filled before the base class handles the choice.
        textField.setText(choices.getFirst());
        super.forceFakeChoice(choices);
    }

    @Override public void dispose() {
        super.dispose();
        buttonMinus.setOnAction(null);
        buttonPlus.setOnAction(null);
    }
}
