package open.batoru.game.overlay;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.networking.SpecFakeGameReceiver;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * In-game overlay element that gives controls for spectators.
 * It draws the spectator count and a close button.
 * This overlay element does not contain any animations.
 * Disposable: Yes
 */
public class OverlaySpecControls extends StackPane implements Disposable {

    private final Text textSpecCount;
    /**
     * Not final because it is only created for spectator receivers; otherwise it stays null.
     */
    private Button buttonClose;

    /**
     * Creates a new spectator overlay element.
     */
    public OverlaySpecControls() {
        setMaxWidth(75);
        setPickOnBounds(false);

        var container = new VBox();
        container.setAlignment(Pos.TOP_CENTER);
        container.setSpacing(5);
        container.setPickOnBounds(false);

        this.textSpecCount = new Text();
        this.textSpecCount.setTextAlignment(TextAlignment.CENTER);
        this.textSpecCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
        this.textSpecCount.setFill(Color.KHAKI);
        container.getChildren().add(this.textSpecCount);

        // The close button exists only when the fake receiver is a SpecFakeGameReceiver. For other
        // games buttonClose remains null.
        if (Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver) {
            this.buttonClose = OverlayGameControls.createButton("✖");
            this.buttonClose.setOnAction(e -> {
                UI.getTabGame().closeGame(false);
            });
            container.getChildren().add(this.buttonClose);
        }

        getChildren().add(container);
    }

    /**
     * Sets the spectator count Text
     *
     * @param count New spectator count
     */
    public void setSpecCount(int count) {
        // The label goes on the first line, and the count goes on a second line after a symbol.
        this.textSpecCount.setText(LanguageParser.getString("UI_GAME_INFO_SPEC") + "\n" + "\uD83D\uDC41 " + count);
    }

    @Override
    public void dispose() {
        // The null check covers games where no close button was created.
        if (this.buttonClose != null) {
            this.buttonClose.setOnAction(null);
        }
    }

}
