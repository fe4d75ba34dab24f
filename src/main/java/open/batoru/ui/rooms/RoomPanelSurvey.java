/*
 * Builds a fixed-size survey panel with three free-text questions whose answers are joined into
 * one message and posted to the server's survey endpoint on a background thread. Sending with all
 * three answers empty only fires the source ToggleButton. A successful reply fires that button,
 * then disables and relabels it and stores SURVEY_DONE=1 in the settings before writing them. Any
 * other reply or an I/O error shows an error alert and leaves the answers in place. The send
 * button stays disabled while a request is running.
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.ui.UIConst.Style;

import static open.batoru.parsers.LanguageParser.getString;

public class RoomPanelSurvey extends VBox {
	
	public RoomPanelSurvey(ToggleButton sourceButton) {
		getStyleClass().add("ui_deck_panel");
		getStyleClass().add("ui_deck_panel_window_advanced_filters");
		setBorder(Style.BORDER_SILVER);
		setMinSize(620.0, 480.0);
		// Max size equals min size, keeping the panel at exactly 620 by 480.
		setMaxSize(getMinWidth(), getMinHeight());
		setPadding(new Insets(10.0));
		setSpacing(10.0);
		// Declared before the building block so the send handler below can still reach the text
		// areas and button after the block ends.
		Text textTitle;
		Label label1;
		TextArea textArea1;
		Label label2;
		TextArea textArea2;
		Label label3;
		TextArea textArea3;
		Button buttonSend;
		{
			textTitle = new Text(getString("UI_ROOM_SURVEY_TITLE"));
			textTitle.setFont(Font.font(getString("UI_FONT"), FontWeight.BOLD, 16.0));
			textTitle.setWrappingWidth(600.0);
			textArea1 = new TextArea();
			label1 = new Label(getString("UI_ROOM_SURVEY_QUESTION1"));
			{
				textArea1.setPrefRowCount(2);
				textArea1.setWrapText(true);
			}
			textArea2 = new TextArea();
			label2 = new Label(getString("UI_ROOM_SURVEY_QUESTION2"));
			{
				textArea2.setPrefRowCount(2);
				textArea2.setWrapText(true);
			}
			textArea3 = new TextArea();
			label3 = new Label(getString("UI_ROOM_SURVEY_QUESTION3"));
			{
				textArea3.setPrefRowCount(4);
				textArea3.setWrapText(true);
			}
			buttonSend = new Button(getString("UI_GAME_WINDOW_BUTTON_SEND"));
			{
				buttonSend.setPrefSize(600.0, 40.0);
				buttonSend.getStyleClass().add("ui_deck_panel_button_art");
			}
			getChildren().addAll(textTitle, new Separator(), label1, textArea1, new Separator(),
					label2, textArea2, new Separator(), label3, textArea3, new Separator(), buttonSend);
		}
		
		buttonSend.setOnAction((ActionEvent e) -> {
			// Only when all three are empty; one non-empty answer sends the whole message, with
			// empty sections for the others.
			if (textArea1.getLength() == 0 && textArea2.getLength() == 0 && textArea3.getLength() == 0) {
				sourceButton.fire();
			} else {
				// Disabled before the thread starts so a second click cannot start another request
				// while one is running.
				buttonSend.setDisable(true);
				// Each answer is cut separately (4096, 4096 and 8192 characters), and the second
				// and third are each preceded by a marker line; answers "a", "" and "c" give
				// "a\n[2]\n\n[3]\nc".
				String message = textArea1.getText(0, Math.min(4096, textArea1.getLength()))
						+ "\n[2]\n" + textArea2.getText(0, Math.min(4096, textArea2.getLength()))
						+ "\n[3]\n" + textArea3.getText(0, Math.min(8192, textArea3.getLength()));

				String data = "username=" + URLEncoder.encode(Player.getUsername(), StandardCharsets.UTF_8)
						+ "&message=" + URLEncoder.encode(message, StandardCharsets.UTF_8);

				new Thread(() -> {
					HTTPPostRequest request = new HTTPPostRequest();
					Stream<String> stream;
					try {
						// Blocking call on the worker thread; its response lines are parsed as
						// properties below.
						stream = request.send(NetConst.SV_HOST_URL + "/game/service/survey.php", data);
						Properties props = HTTPPostRequest.streamToProps(stream);
						String responseCode = props.getProperty("response");
						Platform.runLater(() -> {
							// Success is only the exact string "!1"; null or anything else leads
							// to the error alert, which shows the received value.
							if (responseCode != null && responseCode.equals("!1"))  {
								new Alert(Alert.AlertType.INFORMATION, getString("UI_ALERT_REPORT_SUCCESS")).show();
								sourceButton.fire();
								// Disabled and relabeled after firing, so the button cannot open
								// the panel again in this session.
								sourceButton.setDisable(true);
								sourceButton.setText(getString("UI_ROOM_SURVEY_BUTTON_USED"));
								// The value must be updated before writeSettings for it to reach
								// the stored settings.
								Settings.INSTANCE.getParser().updateValue("SURVEY_DONE", "1");
								Settings.INSTANCE.getParser().writeSettings();
							} else {
								new Alert(Alert.AlertType.ERROR, getString("UI_ALERT_REPORT_FAIL")
										+ "\n\nResponse code: " + responseCode).show();
							}}
						);
					} catch (IOException | InterruptedException ex) {
						Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, getString("UI_ALERT_REPORT_FAIL")).show());
					} finally {
						// Runs after the result runnable and re-enables the send button even after
						// success or an exception.
						Platform.runLater(() -> buttonSend.setDisable(false));
					}
				}).start();
			}
		});
	}

}
