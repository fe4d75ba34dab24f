/*
 * Holds the toggle button that switches HomePanelAuth between login and register mode and mirrors
 * that mode in this panel's own register style. A click while the auth panel waits for a server
 * reply deselects the button and returns without changing the mode.
 */
package open.batoru.ui.home;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;

import open.batoru.parsers.LanguageParser;

public class HomePanelRegister extends StackPane
{
    public HomePanelRegister(HomePanelAuth panelAuth)
    {
        super();

        setAlignment(Pos.CENTER);
        setPadding(new Insets(10));
        getStyleClass().add("ui_home_panel_online");

        ToggleButton button =
            new ToggleButton(LanguageParser.getString("UI_HOME_ONLINE_BUTTON_REGISTER"));
        button.setPrefSize(250, 30);
        button.setOnAction(e ->
        {
            //do not allow to toggle if any authentication controls
            //are still waiting for a server response
            if (panelAuth.isWaiting())
            {
                button.setSelected(false);
                return;
            }

            panelAuth.toggleRegisterControls();
            // The style follows the auth panel's flag after toggling, so both panels show register
            // mode together.
            if (panelAuth.isRegisterEnabled())
                getStyleClass().add("ui_home_panel_register");
            else
                getStyleClass().remove("ui_home_panel_register");

        });
        getChildren().add(button);
    }
}
