/*
 * Builds a thin log row that shows a game phase's long label in small bold white text, on top of
 * the base entry's border and 315-pixel maximum width.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.GameConst;
import open.batoru.parsers.LanguageParser;

/**
 * Basic-style log element that indicates game phase change.
 *
 */
public class LogEntryAdvancePhase extends LogEntry {

    public LogEntryAdvancePhase(GameConst.GamePhase phase) {
        // One pixel of padding keeps this row much slimmer than the card entries.
        setPadding(new Insets(1));

        Text text = new Text(phase.longLabel);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
        text.setFill(Color.WHITE);

        getChildren().addAll(text);
    }
}
