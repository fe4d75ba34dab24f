/*
 * Draws text with a black outline by stacking eight black copies behind a primary Text, each
 * shifted strokeWidth in one of the eight compass directions; with strokeWidth 2, offsets run from
 * (-2,-2) to (2,2). The copies bind text and font to the primary, so setText updates all nine.
 */
package open.batoru.ui;

import javafx.scene.Group;
import javafx.scene.text.Text;

public class OutlinedText extends Group {
    private final Text primaryText = new Text();

    public OutlinedText(double strokeWidth) {
        // Create the 8 text objects for the outline (each strokeWidth away from center)
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                if (x == 0 && y == 0) continue;
                Text outlineText = new Text();
                outlineText.setStyle("-fx-fill: black;");
                outlineText.fontProperty().bind(primaryText.fontProperty());
                outlineText.setLayoutX(x * strokeWidth);
                outlineText.setLayoutY(y * strokeWidth);
                outlineText.textProperty().bind(primaryText.textProperty());
                this.getChildren().add(outlineText);
            }
        }
        // Added last so it paints over the copies.
        this.getChildren().add(primaryText);
    }

    public void setText(String text) {
        this.primaryText.setText(text);
    }

    public Text getText() {
        return primaryText;
    }
}
