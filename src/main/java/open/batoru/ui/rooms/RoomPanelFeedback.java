/*
 * Builds a fixed-size feedback panel whose text is posted to the server's report endpoint on a
 * background thread, with the result shown in an alert on the JavaFX thread. The panel is driven
 * by the ToggleButton passed in: closing, sending an empty message and a successful send all fire
 * that button instead of removing the panel themselves. The text area is disabled while a request
 * is running and enabled again afterwards, whatever the outcome.
 */
package open.batoru.ui.rooms;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.ui.UIConst.Style;

import static java.lang.Math.min;
import static open.batoru.parsers.LanguageParser.getString;

public class RoomPanelFeedback extends VBox {
	
	/**
	 * Upper bound in characters on the sent message; longer text is cut, so 3000 typed characters
	 * send only the first 2048.
	 */
	private static final int MAX_MESSAGE_LENGTH = 2048;
	
	@SuppressWarnings("Convert2Lambda")
	public RoomPanelFeedback(ToggleButton sourceButton) {
		getStyleClass().addAll("ui_deck_panel", "ui_deck_panel_window_advanced_filters");
		setBorder(Style.BORDER_SILVER);
		setMinSize(420.0, 220.0);
		// Max size is pinned to the min size so the panel stays exactly 420 by 220 instead of
		// stretching in its parent.
		setMaxSize(getMinWidth(), getMinHeight());
		setPadding(new Insets(10.0));
		setSpacing(10.0);
		{
			StackPane header = new StackPane();
			{
				Text textTitle = new Text(getString("UI_ROOM_FEEDBACK_BUTTON"));
				textTitle.setFont(Font.font(getString("UI_FONT"), FontWeight.BOLD, 16.0));
				textTitle.setTextAlignment(TextAlignment.CENTER);
				textTitle.setWrappingWidth(400.0);
				Button buttonClose = new Button("✖"); // CROSS MARK
				buttonClose.setCancelButton(true);
				buttonClose.getStyleClass().add("ui_deck_panel_window_art_button");
				StackPane.setAlignment(buttonClose, Pos.CENTER_RIGHT);
				StackPane.setMargin(buttonClose, new Insets(0.0, 4.0, 0.0, 0.0));
				// Closing goes through the source toggle so its selected state and its own handler
				// stay in step with the panel.
				buttonClose.setOnAction((ActionEvent e) -> sourceButton.fire());
				header.getChildren().addAll(textTitle, buttonClose);
			}
			TextArea textArea = new TextArea();
			{
				textArea.setPromptText(getString("UI_GAME_REPORT_MESSAGE_HINT"));
				textArea.setPrefRowCount(5);
				textArea.setWrapText(true);
			}
			Button buttonSend = new Button(getString("UI_GAME_WINDOW_BUTTON_SEND"));
			{
				buttonSend.setPrefSize(400.0, 40.0);
			}
			getChildren().addAll(header, textArea, buttonSend);
			buttonSend.setOnAction((ActionEvent e) -> {
				// An empty text area just closes the panel and sends nothing.
				if (textArea.getLength() == 0) {
					sourceButton.fire();
				} else {
					String message = textArea.getText(0, min(MAX_MESSAGE_LENGTH, textArea.getLength()));
					// Both values are URL-encoded as UTF-8 so an & or = in the name or message
					// cannot split the form body.
					String data = "gameId=0"
							+ "&username="
							+ URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8)
							+ "&message="
							+ URLEncoder.encode(message, StandardCharsets.UTF_8);
					textArea.setDisable(true);
					
					// The blocking request runs off the JavaFX thread; every UI change from here
					// is routed through Platform.runLater.
					new Thread(() -> {
						HTTPPostRequest request = new HTTPPostRequest();
						Stream<String> stream;
						try {
							stream = request.send(NetConst.SV_HOST_URL + "/game/service/report.php", data);
							Properties props = HTTPPostRequest.streamToProps(stream);
							// A missing property gives null, which falls into the error branch and
							// is printed as "null".
							String responseCode = props.getProperty("response");
							Platform.runLater(() -> {
								// Only the exact string "!1" counts as success; the text is
								// cleared only then, so a failed attempt keeps the message for
								// another try.
								if (responseCode != null && responseCode.equals("!1"))  {
									new Alert(AlertType.INFORMATION, getString("UI_ALERT_REPORT_SUCCESS")).show();
									textArea.clear();
									sourceButton.fire();
								} else {
									new Alert(AlertType.ERROR, getString("UI_ALERT_REPORT_FAIL")
											+ "\n\nResponse code: " + responseCode).show();
								}}
							);
						} catch (IOException | InterruptedException ex) {
							Platform.runLater(() -> new Alert(AlertType.ERROR, getString("UI_ALERT_REPORT_FAIL")).show());
						} finally {
							// Queued after the result runnable, so the text area is re-enabled
							// after the alert in every case, exceptions included.
							Platform.runLater(() -> textArea.setDisable(false));
						}
					}).start();
				}
			});
		}

	}
}
