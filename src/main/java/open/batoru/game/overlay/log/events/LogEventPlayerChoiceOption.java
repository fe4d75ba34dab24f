/*
 * Stores which player picked which option string and passes both, unchanged, to a
 * LogEntryPlayerChoiceOption when the entry is created.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceOption;

public class LogEventPlayerChoiceOption extends LogEvent {
    private final Game.GamePlayerRole rolePlayer;
    private final String option;

    public LogEventPlayerChoiceOption(Game.GamePlayerRole rolePlayer, String option) {
        this.rolePlayer = rolePlayer;
        this.option = option;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryPlayerChoiceOption(rolePlayer, option);
    }
}
