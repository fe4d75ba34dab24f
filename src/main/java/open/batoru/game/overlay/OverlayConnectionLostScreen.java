/*
 * Covers the game screen with a notice that the connection was lost and a reconnect button.
 * Clicking ends the network frame's game receiver, then, on a later JavaFX application-thread
 * pass, builds a reconnect service for the current game, closes the game tab and starts the
 * service. dispose drops the button's handler.
 */
package open.batoru.game.overlay;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.service.GameReconnectService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayConnectionLostScreen extends StackPane implements Disposable {

    private final Button buttonReconnect;

    public OverlayConnectionLostScreen() {
        setBackground(UIConst.Style.BACKGROUND_OVERLAY);

        VBox content = new VBox();
        content.setAlignment(Pos.CENTER);
        content.setSpacing(10);

        Text text = new Text(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_LOST_HINT"));
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
        text.setFill(Color.WHITE);

        buttonReconnect = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_RECONNECT"));
        buttonReconnect.setOnAction(e -> {
            Player.getNetworkFrame().getGameReceiver().end();

            // The reconnect service is built before closeGame, so it gets the game that was
            // current when the button was clicked.
            Platform.runLater(() -> {
                GameReconnectService service = new GameReconnectService(Game.getCurrentGame());
                UI.getTabGame().closeGame(false);
                service.start();
            });
        });

        content.getChildren().addAll(text, buttonReconnect);

        // The top margin pushes the centred hint and button 120 down from the middle of the
        // overlay.
        StackPane.setMargin(content, new Insets(120, 0, 0, 0));
        getChildren().add(content);
    }

    @Override
    public void dispose() {
        buttonReconnect.setOnAction(null);
    }
}
