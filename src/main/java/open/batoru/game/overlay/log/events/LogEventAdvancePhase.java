/*
 * Stores a game phase and passes it to a new LogEntryAdvancePhase each time an entry is requested.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAdvancePhase;

public class LogEventAdvancePhase extends LogEvent {
    private final GameConst.GamePhase phase;

    public LogEventAdvancePhase(GameConst.GamePhase phase) {
        this.phase = phase;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryAdvancePhase(this.phase);
    }
}
