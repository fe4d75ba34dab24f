/*
 * Logs a player's choice of a named option as a tinted row holding the player's name line and,
 * beside it, the option text in a khaki box.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class LogEntryPlayerChoiceOption extends LogEntry
{
  public LogEntryPlayerChoiceOption(Game.GamePlayerRole rolePlayer, String option)
  {
    setPadding(new Insets(5));

    // Green for the local player and red for the opponent, the same mapping as the mode-choice
    // entry.
    if (rolePlayer == Game.getCurrentGame().getPlayerRole())
    {
      setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25), null, null)));
    }
    else
    {
      setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25), null, null)));
    }

    String username = Game.getCurrentGame().getRoom().getPlayerData(rolePlayer).getPlayerName();
    HBox content = new HBox();
    content.setAlignment(Pos.CENTER_LEFT);
    content.setSpacing(5);

    Text textChoice = new Text("\uD83D\uDC49 " + username + " " + LanguageParser.getString("UI_GAME_LOG_PLAYER_CHOICE"));
    textChoice.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
    textChoice.setFill(Color.KHAKI);

    // The option text gets 5 px of padding top and bottom and 10 px at the sides.
    StackPane containerOption = new StackPane();
    containerOption.setPadding(new Insets(5, 10, 5, 10));
    containerOption.setBackground(UIConst.Style.BACKGROUND_KHAKI);

    Text textOption = new Text(option);
    // At 14 pt this is larger than the 12 pt name line; no fill is set, so it keeps the default
    // text colour.
    textOption.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
    containerOption.getChildren().add(textOption);

    // In the row, the name line comes first and the option box second.
    content.getChildren().addAll(textChoice, containerOption);
    getChildren().add(content);
  }
}
