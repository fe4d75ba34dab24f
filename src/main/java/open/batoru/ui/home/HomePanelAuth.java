/*
 * Runs the login and registration form of the home screen: username and key fields, a remember
 * checkbox, a submit button, and a throbber laid over the shared panel content. On submit the
 * inputs are checked locally, the controls are hidden, and a background thread posts them as form
 * data to the auth endpoint. The reply's properties are then handled back on the JavaFX thread by
 * response code. A "!1" reply stores the player identity and starts a UserLoginService, and that
 * service's success swaps the home tab to its logged-in panels. The isWaiting flag marks an
 * outstanding request, and isRegisterEnabled, flipped by toggleRegisterControls, switches the same
 * form between login and register mode.
 */
package open.batoru.ui.home;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.networking.service.UserLoginService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.Throbber;
import open.batoru.ui.UI;

public class HomePanelAuth extends HomePanelOnline
{
    private static final String SV_AUTH_URL_LOGIN = NetConst.SV_HOST_URL + "/game/auth/auth2.php";
    /**
     * Allows only ASCII letters, digits, underscore and hyphen. matches() needs the whole username
     * to fit, so "user.name" is rejected for its dot.
     */
    private static final String PATTERN_VALID_USERNAME = "[A-Za-z0-9_\\-]+";
    /**
     * The length bounds are inclusive: isUsernameInvalid accepts 4 to 20 characters and
     * isPasswordInvalid accepts 6 to 32.
     */
    private static final int MIN_USERNAME_LENGTH = 4;
    private static final int MAX_USERNAME_LENGTH = 20;
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 32;

    private final TextField fieldUsername, fieldPassword;
    private final CheckBox checkBoxRememberMe;
    private final Button buttonSubmit;
    private final Throbber throbber = new Throbber();

    /**
     * isWaiting is true from a submit that passed validation until showFailAlert resets it.
     * isRegisterEnabled selects login or register mode and is read by the field listeners, the
     * request data and setControlsVisible.
     */
    private boolean isWaiting, isRegisterEnabled;

    public HomePanelAuth()
    {
        super();

        // Starts with the last remembered username from settings, and the password field below
        // starts with the saved key.
        fieldUsername = new TextField(Settings.INSTANCE.getLastRememberedLoginUsername());
        fieldUsername.setPromptText(LanguageParser.getString("UI_AUTH_USERNAME"));
        fieldUsername.setFont(Font.font(LanguageParser.getString("UI_FONT"), 14));
        fieldUsername.setMaxWidth(220);
        // Live validation runs only in register mode. An empty field is never flagged, so clearing
        // it removes the red style, while e.g. "abc" (3 characters, under the minimum of 4) is
        // flagged.
        fieldUsername.textProperty().addListener((ov, oldValue, newValue) ->
        {
            if (!isRegisterEnabled)
                return;

            ThemeController.toggleStyleClass(fieldUsername, "ui_home_panel_register_form_invalid",
                newValue.isEmpty() ? false : isUsernameInvalid(newValue));
        });

        fieldPassword = new PasswordField();
        fieldPassword.setText(Settings.INSTANCE.getLastRememberedLoginKey());
        fieldPassword.setPromptText(LanguageParser.getString("UI_AUTH_PASSWORD"));
        fieldPassword.setFont(fieldUsername.getFont());
        fieldPassword.setMaxWidth(fieldUsername.getMaxWidth());
        // Same rule as the username listener, with only the 6 to 32 length check.
        fieldPassword.textProperty().addListener((ov, oldValue, newValue) ->
        {
            if (!isRegisterEnabled)
                return;

            ThemeController.toggleStyleClass(fieldPassword, "ui_home_panel_register_form_invalid",
                newValue.isEmpty() ? false : isPasswordInvalid(newValue));
        });

        checkBoxRememberMe = new CheckBox(LanguageParser.getString("UI_AUTH_CHECKBOX_REMEMBER"));
        checkBoxRememberMe.setFont(fieldUsername.getFont());

        //check if a last remembered username also has a saved key
        if (!fieldPassword.getText().isEmpty())
        {
            //a saved key exists, so auto-check "Remember me"
            checkBoxRememberMe.setSelected(true);
        }

        buttonSubmit = new Button(LanguageParser.getString("UI_AUTH_BUTTON_LOGIN"));
        buttonSubmit.setFont(fieldUsername.getFont());
        buttonSubmit.setPrefWidth(120);
        // As the default button, it fires the submit action when Enter is pressed in the form.
        buttonSubmit.setDefaultButton(true);

        // The negative bottom margin pulls the password field 5 pixels closer to the username
        // field than the VBox spacing of 10 would leave.
        VBox.setMargin(fieldUsername, new Insets(0, 0, -5, 0));
        VBox.setMargin(checkBoxRememberMe, new Insets(2, 0, 2, 0));
        getContent().getChildren().addAll(
            fieldUsername, fieldPassword, checkBoxRememberMe, buttonSubmit);

        // The throbber is added to the StackPane itself, not to the content VBox, so it overlays
        // the form. The 45 pixel top margin shifts it below the center, and it stays hidden until
        // a request starts.
        StackPane.setMargin(throbber, new Insets(45, 0, 0, 0));
        throbber.setVisible(false);
        getChildren().add(throbber);

        // Installed last because the handlers read every field assigned above.
        installActions();
    }

    private void installActions()
    {
        buttonSubmit.setOnAction(e ->
        {
            // Validation runs in both modes. A login with e.g. a 5 character key is refused
            // locally with an alert, and no request is sent.
            if (isUsernameInvalid(fieldUsername.getText()) ||
                isPasswordInvalid(fieldPassword.getText()))
            {
                showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"));
                return;
            }
            // Set before the request, so HomePanelRegister refuses to switch modes while a reply
            // is pending.
            isWaiting = true;

            // Each value is URL-encoded as UTF-8 so characters like & or = cannot break the form
            // body. remember and register are bare flags whose presence alone carries the choice;
            // e.g. user "ab_c" with remember ticked in login mode gives
            // username=ab_c&password=...&update_hash=...&version=...&remember.
            String data =
                "username=" + URLEncoder.encode(fieldUsername.getText(), StandardCharsets.UTF_8) +
                "&password=" + URLEncoder.encode(fieldPassword.getText(), StandardCharsets.UTF_8) +
                "&update_hash=" + URLEncoder.encode(Settings.INSTANCE.getAutoUpdateServiceHash(),
                    StandardCharsets.UTF_8) +
                "&version=" + URLEncoder.encode(Settings.INSTANCE.getGameVersionClient(),
                    StandardCharsets.UTF_8) +
                (this.checkBoxRememberMe.isSelected() ? "&remember" : "") +
                (isRegisterEnabled ? "&register" : "");

            // Hiding the controls also clears the password field in login mode. data already holds
            // the password, so the request is unaffected.
            setControlsVisible(false);
            throbber.setVisible(true);
            throbber.playAnimation();

            // The blocking HTTP call runs on its own thread so the JavaFX thread keeps animating
            // the throbber. Every UI change from here on goes through Platform.runLater.
            new Thread(() ->
            {
                HTTPPostRequest request = new HTTPPostRequest();

                Stream<String> stream;
                try
                {
                    stream = request.send(SV_AUTH_URL_LOGIN, data);
                }
                catch (IOException | InterruptedException ex)
                {
                    // A connection error or interrupt shows a retry alert, which also restores the
                    // controls and clears isWaiting.
                    Platform.runLater(() -> showFailAlert(
                        LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")));
                    return;
                }
                // The reply body is read as properties, and its "response" entry picks the branch
                // below.
                Properties props = HTTPPostRequest.streamToProps(stream);
                final String responseCode = props.getProperty("response");

                Platform.runLater(() ->
                {
                    // A reply without a response entry is reported with the literal text null as
                    // its code.
                    if (responseCode == null)
                    {
                        showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY") +
                            "\n\nResponse code: null");
                        return;
                    }

                    switch (responseCode)
                    {
                        case "!1":
                            // Without key_hash the login cannot continue, so the form is restored
                            // with an alert.
                            String keyHash = props.getProperty("key_hash");
                            if (keyHash == null)
                            {
                                showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN") +
                                    "\n\nUnknown key hash.");
                                return;
                            }

                            // With the box ticked, the username and returned key_remember are
                            // saved only if the server sent that key. With the box unticked, any
                            // saved login is dropped.
                            if (checkBoxRememberMe.isSelected())
                            {
                                String keyRemember = props.getProperty("key_remember");
                                if (keyRemember != null)
                                    Settings.INSTANCE.setLastRememberedLoginInfo(
                                        fieldUsername.getText(), keyRemember);
                            }
                            else
                            {
                                Settings.INSTANCE.forgetRememberedLoginInfo();
                            }

                            // The player's username and key hash are set before the service
                            // starts. They are reset to null if the service does not report
                            // SUCCESS.
                            Player.setUsername(fieldUsername.getText());
                            Player.setKeyHash(keyHash);

                            UserLoginService service = new UserLoginService(status ->
                            {
                                // Any status other than SUCCESS undoes the stored identity and
                                // shows that status in the alert, which also brings the form back.
                                if (status != RunnableConnection.ResponseStatus.SUCCESS)
                                {
                                    //reset any sensitive information
                                    Player.setUsername(null);
                                    Player.setKeyHash(null);
                                    showFailAlert(LanguageParser.getString(
                                        "UI_ALERT_CONNECT_TIMEOUT_RETRY") +
                                        "\n\nResponse status: " + status);
                                    return;
                                }

                                //log-in success
                                //hide auth panels
                                throbber.stopAnimation();
                                throbber.setVisible(false);
                                // On success the form is not restored. The fields are emptied, and
                                // the home tab hides the auth and register panels in favour of the
                                // logout panel.
                                fieldUsername.setText("");
                                fieldPassword.setText("");
                                UI.getTabHome().toggleHomePanels(true);
                                Main.updateWindowTitle("");
                            });
                            service.start();
                            break;

                        case "!2":
                            // A "!2" reply shows the register alert text and restores the form.
                            showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_REGISTER"));
                            break;

                        case "!5":
                            // On "!5", a ticked remember box means the saved login is discarded
                            // and the prefilled key is cleared before the login alert is shown.
                            if (this.checkBoxRememberMe.isSelected())
                            {
                                Settings.INSTANCE.forgetRememberedLoginInfo();
                                fieldPassword.setText("");
                            }
                            showFailAlert(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"));
                            break;

                        case "!6":
                            // On "!6" the reply must carry update_hash. Without it, the update
                            // header alert reports an invalid response.
                            final String expectedAutoUpdateServiceHash = props.getProperty(
                                "update_hash");
                            if (expectedAutoUpdateServiceHash == null)
                            {
                                showFailAlert(LanguageParser.getString("UI_ALERT_UPDATE_HEADER") +
                                "\n\nInvalid response.");
                                return;
                            }

                            // showAndWait blocks inside this runLater task until the user answers.
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                                LanguageParser.getString("UI_ALERT_UPDATE"),
                                ButtonType.YES, ButtonType.NO);
                            alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
                            alert.showAndWait().ifPresent(result ->
                            {
                                if (result.getButtonData() == ButtonBar.ButtonData.YES)
                                {
                                    UpdateProcedureService updateProcedure =
                                        new UpdateProcedureService(expectedAutoUpdateServiceHash);

                                    // The comparison ignores case, so a stored hash that differs
                                    // from the reply only in letter case still counts as current
                                    // and runs the updater directly.
                                    if (Settings.INSTANCE.getAutoUpdateServiceHash()
                                        .equalsIgnoreCase(expectedAutoUpdateServiceHash))
                                    {
                                        //the update service is already the expected one,
                                        //so run the update procedure
                                        updateProcedure.runAutoUpdater();
                                    }
                                    else
                                    {
                                        //the update service is missing or outdated,
                                        //so download it first
                                        updateProcedure.startDownload();
                                    }
                                }
                                else
                                {
                                    // A null message skips the alert and only brings the form
                                    // back, so declining the update opens no further dialog.
                                    showFailAlert(null);
                                }
                            });
                            break;

                        default:
                            // Any other code is shown verbatim in a retry alert.
                            showFailAlert(LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY") +
                                "\n\nResponse code: " + responseCode);
                            break;
                    }
                });
            }).start();
        });
    }

    /**
     * Ends each failed or declined attempt. The optional error alert blocks until it is dismissed;
     * then the throbber stops and hides, the controls return and isWaiting clears. The background
     * thread reaches this only through Platform.runLater.
     */
    private void showFailAlert(String message)
    {
        if (message != null)
            new Alert(Alert.AlertType.ERROR, message).showAndWait();

        throbber.stopAnimation();
        throbber.setVisible(false);
        setControlsVisible(true);
        isWaiting = false;
    }

    /**
     * Shows or hides the four form controls together. Hiding in login mode also empties the
     * password field, while register mode keeps it, so a failed registration still shows the typed
     * password when the form returns.
     */
    private void setControlsVisible(boolean set)
    {
        buttonSubmit.setVisible(set);
        fieldUsername.setVisible(set);
        fieldPassword.setVisible(set);
        checkBoxRememberMe.setVisible(set);

        if (!set && !isRegisterEnabled)
            fieldPassword.setText("");
    }

    public void toggleRegisterControls()
    {
        // Flips the mode. HomePanelRegister calls this only after checking that no request is
        // pending.
        isRegisterEnabled = !isRegisterEnabled;

        if (isRegisterEnabled)
        {
            buttonSubmit.setText(LanguageParser.getString("UI_AUTH_BUTTON_REGISTER"));

            //set background-color for register controls
            getContent().getStyleClass().add("ui_home_panel_register");

            //if a previously remembered username/password is on the form,
            //flag it right away when it is invalid for registering
            if (!fieldUsername.getText().isEmpty() && isUsernameInvalid(fieldUsername.getText()))
                fieldUsername.getStyleClass().add("ui_home_panel_register_form_invalid");

            if (!fieldPassword.getText().isEmpty() && isPasswordInvalid(fieldPassword.getText()))
                fieldPassword.getStyleClass().add("ui_home_panel_register_form_invalid");

        }
        else
        {
            // Leaving register mode restores the login label and strips the panel's register style
            // and any invalid flags, since the listeners stop updating those flags outside
            // register mode.
            buttonSubmit.setText(LanguageParser.getString("UI_AUTH_BUTTON_LOGIN"));

            //remove custom background-color for register controls
            getContent().getStyleClass().remove("ui_home_panel_register");

            //remove register flags from text fields
            fieldUsername.getStyleClass().remove("ui_home_panel_register_form_invalid");
            fieldPassword.getStyleClass().remove("ui_home_panel_register_form_invalid");
        }
    }

    /**
     * Read by HomePanelRegister to block mode switching while a request is outstanding.
     */
    public boolean isWaiting()
    {
        return isWaiting;
    }

    public boolean isRegisterEnabled()
    {
        return isRegisterEnabled;
    }

    /**
     * Invalid when shorter than 4, longer than 20, or containing any character outside the
     * pattern; e.g. "player-1" passes and "ab" fails on length.
     */
    private static boolean isUsernameInvalid(String username)
    {
        return username.length() < MIN_USERNAME_LENGTH || username.length() > MAX_USERNAME_LENGTH
            || !username.matches(PATTERN_VALID_USERNAME);
    }

    /**
     * Only length is checked: e.g. "secret" (6 characters) passes and "12345" fails.
     */
    private static boolean isPasswordInvalid(String password)
    {
        return password.length() < MIN_PASSWORD_LENGTH || password.length() > MAX_PASSWORD_LENGTH;
    }
}
