/*
 * Shows the logged-in player's name in bold under the shared online title. update() copies the
 * current Player username into the text, and UITabHome calls it when switching to the logged-in
 * panels.
 */
package open.batoru.ui.home;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Player;
import open.batoru.parsers.LanguageParser;

public class HomePanelLogout extends HomePanelOnline
{
    private final Text textUsername = new Text();

    public HomePanelLogout()
    {
        super();

        textUsername.setFont(
            Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 20));
        getContent().getChildren().addAll(textUsername);
    }

    public void update()
    {
        textUsername.setText(Player.getUsername());
    }
}
