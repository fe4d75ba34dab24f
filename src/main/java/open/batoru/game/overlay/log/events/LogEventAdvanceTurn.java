/*
 * Keeps the player role and turn count of a turn change and passes both unchanged to a new
 * LogEntryAdvanceTurn each time an entry is requested.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAdvanceTurn;

public class LogEventAdvanceTurn extends LogEvent {
    private final Game.GamePlayerRole rolePlayer;
    private final int turnCount;

    public LogEventAdvanceTurn(Game.GamePlayerRole rolePlayer, int turnCount) {
        this.rolePlayer = rolePlayer;
        this.turnCount = turnCount;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryAdvanceTurn(this.rolePlayer, this.turnCount);
    }
}
