package open.batoru.game.overlay;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.parsers.LanguageParser;

/**
 * Represents a notification badge
 */
public class NotificationBadge extends StackPane {
    private final Text textCounter = new Text();
    private int countUnread;

    public NotificationBadge() {
        Circle circle = new Circle(12, Color.RED);
        textCounter.setFill(Color.WHITE);
        textCounter.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 15));

        getChildren().addAll(circle, textCounter);

        // The badge lets clicks through to the button underneath it.
        setMouseTransparent(true);
        // Hidden until the first increment.
        setVisible(false);
    }

    /**
     * Increments the counter (up to 99) and shows the badge.
     * See {@link NotificationBadge#attachTo(Button)}
     */
    public void increment() {
        // The count stops at 99 and the text stays "99". Later calls still show the badge.
        if (countUnread < 99) {
            textCounter.setText(String.valueOf(++countUnread));
        }
        setVisible(true);
    }

    public void clear() {
        // The text keeps the old number while hidden. The next increment overwrites it with "1"
        // before showing.
        this.countUnread = 0;
        setVisible(false);
    }

    /**
     * Puts this badge on the corner of a button.
     * @param button a button to put into the container under the badge
     * @return a container with the button and this badge
     */
    public StackPane attachTo(Button button) {
        StackPane container = new StackPane(button, this);
        StackPane.setAlignment(this, Pos.BOTTOM_LEFT);
        // Negative bottom and left margins push the badge 32 pixels past the container's
        // bottom-left corner.
        StackPane.setMargin(this, new Insets(0, 0, -32, -32));
        return container;
    }
}
