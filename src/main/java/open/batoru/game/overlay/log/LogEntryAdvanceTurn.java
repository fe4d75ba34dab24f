/*
 * Builds a log row that marks the start of a player's turn. It draws a translucent green band for
 * the local player's role or a red band otherwise, centres the player's name framed by arrow runs,
 * and pins the turn count to the right edge.
 */
package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;

/**
 * Basic-style log element that indicates timeline (player's turn) change.
 *
 */
public class LogEntryAdvanceTurn extends LogEntry {

    public LogEntryAdvanceTurn(Game.GamePlayerRole rolePlayer, int turnCount) {
        setPadding(new Insets(5));

        // Green and red at 25% opacity match the colours the card entries use for own and opposing
        // cards.
        if (rolePlayer == Game.getCurrentGame().getPlayerRole()) {
            setBackground(new Background(new BackgroundFill(Color.rgb(0, 255, 0, 0.25), null, null)));
        } else {
            setBackground(new Background(new BackgroundFill(Color.rgb(255, 0, 0, 0.25), null, null)));
        }

        String username = Game.getCurrentGame().getRoom().getPlayerData(rolePlayer).getPlayerName();

        // No space is added between the name and the localized suffix, so the suffix must supply
        // its own spacing.
        Text text = new Text("◀◀◀◀◀ " + username + LanguageParser.getString("UI_GAME_LOG_TURN") + " ▶▶▶▶▶");
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        text.setFill(Color.KHAKI);

        Text textTurnCount = new Text("⌛ " + turnCount);
        textTurnCount.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
        textTurnCount.setFill(Color.WHITE);
        // Both texts share this StackPane. The banner keeps the default centre alignment, and only
        // the count is moved to the right edge.
        StackPane.setAlignment(textTurnCount, Pos.CENTER_RIGHT);

        getChildren().addAll(text, textTurnCount);
    }
}
