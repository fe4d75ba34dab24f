/*
 * Lets the player send a free-text report for the current game to a server. Pressing send with an
 * empty text area only toggles the report window. Otherwise it builds a URL-encoded form body,
 * locks the window, and posts it on a new thread. It then shows the result in an alert on the
 * JavaFX thread and unlocks the window in every case.
 */
package open.batoru.game.overlay.window;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayWindowReport extends OverlayWindow {
    private final TextArea textArea = new TextArea();
    /**
     * Character limit for the user message; longer text is cut, not rejected.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;
    /**
     * Character limit for the attached log excerpt after joining.
     */
    private static final int MAX_LOG_LENGTH = 2048;

    public OverlayWindowReport() {
        super(LanguageParser.getString("UI_GAME_REPORT_BUTTON"), "", "border3", "border3");
        setMaxHeight(250);

        textArea.setPromptText(LanguageParser.getString("UI_GAME_REPORT_MESSAGE_HINT"));
        VBox.setMargin(textArea, new Insets(0, 20, 0, 20));
        getContentNode().getChildren().add(textArea);
        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SEND"));
        getConfirmButton().setOnAction(e -> {
            // The same toggle call that closes the window after a successful send is used here, so
            // empty input sends nothing.
            if (textArea.getLength() == 0)
                UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
            else {
                // A 700-character message is cut to its first 500 characters; a 30-character one
                // is sent whole.
                String message = textArea.getText(0, Math.min(MAX_MESSAGE_LENGTH, textArea.getLength()));

                List<String> lastLogMessages = Log.readLastMessages(12);
                String log;
                // When no log lines can be read, the log field is sent as an empty value.
                if (lastLogMessages != null) {
                    log = String.join("\n", lastLogMessages);
                    if (log.length() > MAX_LOG_LENGTH)
                        log = log.substring(0, MAX_LOG_LENGTH);
                } else
                    log = "";

                // The username, message and log are URL-encoded, so characters such as "&" or "="
                // in them cannot break the form fields.
                String data = "gameId=" + Game.getCurrentGame().getGameId() +
                        "&username=" + URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8) +
                        "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8) +
                        "&log=" + URLEncoder.encode(log, StandardCharsets.UTF_8);

                // The window is locked before the thread starts so the send button cannot post
                // twice while a request is pending; the finally block unlocks it.
                setLocked(true);
                // The blocking HTTP call runs off the JavaFX thread so the UI stays responsive.
                new Thread(() -> {
                    HTTPPostRequest request = new HTTPPostRequest();
                    try {
                        Stream<String> stream = request.send(NetConst.SV_HOST_URL + "/game/service/report.php", data);
                        Properties props = HTTPPostRequest.streamToProps(stream);
                        String responseCode = props.getProperty("response");
                        // Alerts and control changes must happen on the JavaFX application thread,
                        // hence runLater.
                        Platform.runLater(() -> {
                            // Only a "response" property equal to "!1" counts as success. A
                            // missing property (null) or any other value shows the failure alert,
                            // with that code appended.
                            if (responseCode != null && responseCode.equals("!1")) {
                                new Alert(Alert.AlertType.INFORMATION, LanguageParser.getString("UI_ALERT_REPORT_SUCCESS")).show();
                                textArea.clear();
                                UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
                            } else
                                new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPORT_FAIL") + "\n\nResponse code: " + responseCode).show();
                        });
                    } catch (IOException | InterruptedException ex) { Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPORT_FAIL")).show()); }
                    finally { Platform.runLater(() -> setLocked(false)); }
                }).start();
            }
        });
    }

    /**
     * The text area is disabled along with the base window controls while locked.
     */
    @Override public void setLocked(final boolean set) {
        super.setLocked(set);
        textArea.setDisable(set);
    }
}
