/*
 * Holds a player's modal choice, made up of the player's role, a bit mask of the chosen modes and
 * a repeat tracker, and passes them to a LogEntryPlayerChoiceModes when rendered. dispose drops
 * the tracker reference.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceModes;

public class LogEventPlayerChoiceModes extends LogEvent implements Disposable {
    private final Game.GamePlayerRole rolePlayer;
    private final int bitsModes;
    private ModalChoiceRepeatTracker choiceRepeatTracker;

    public LogEventPlayerChoiceModes(Game.GamePlayerRole rolePlayer, int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker) {
        this.rolePlayer = rolePlayer;
        this.bitsModes = bitsModes;
        this.choiceRepeatTracker = choiceRepeatTracker;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryPlayerChoiceModes(rolePlayer, bitsModes, choiceRepeatTracker);
    }

    @Override
    public void dispose() {
        super.dispose();

        // After this, any further createNewLogEntry passes a null tracker to the entry.
        this.choiceRepeatTracker = null;
    }
}
