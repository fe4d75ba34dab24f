/*
 * Logs which modes a player picked: a name line followed by one numbered glyph per chosen mode,
 * repeated when the tracker records repeats. Modes arrive as a bit mask in which bit n marks mode
 * n.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.parsers.LanguageParser;

public class LogEntryPlayerChoiceModes extends LogEntry
{
  public LogEntryPlayerChoiceModes(Game.GamePlayerRole rolePlayer, int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker)
  {
    setPadding(new Insets(5));

    // Green marks the local player's choice and red marks the opponent's.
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

    content.getChildren().add(textChoice);

    // one circled number per chosen mode, repeated for each extra repeat
    for (int i=1; i<=bitsModes; i <<= 1)
    {
      if ((bitsModes & i) != 0)
      {
        // The mode index is the bit position, and with no tracker every mode appears once; mode 2
        // with two recorded repeats yields three glyphs.
        int repeats = choiceRepeatTracker == null ? 0 : choiceRepeatTracker.getChoiceRepeats(Integer.numberOfTrailingZeros(i));
        for (int ii = 0; ii < (1 + repeats); ++ii)
        {
          // The glyph's code point is 10102 plus the mode index, so mode 0 uses 10102 and mode 2
          // uses 10104.
          Text text = new Text(String.valueOf(Character.toChars(10102 + Integer.numberOfTrailingZeros(i))));
          text.setFont(Font.font(20));
          text.setFill(Color.KHAKI);

          content.getChildren().add(text);
        }
      }
    }

    getChildren().add(content);
  }
}
