/*
 * Holds an EventDamage by reference and passes that same event to a new LogEntryDamage each time
 * an entry is requested.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.data.ability.events.EventDamage;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryDamage;

public class LogEventDamage extends LogEvent {
    private final EventDamage event;

    public LogEventDamage(EventDamage event) {
        this.event = event;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryDamage(this.event);
    }
}
