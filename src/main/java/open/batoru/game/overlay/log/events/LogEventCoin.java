/*
 * Holds an EventCoin by reference and passes that same event to a new LogEntryCoin each time an
 * entry is requested.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.data.ability.events.EventCoin;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCoin;

public class LogEventCoin extends LogEvent {
    private final EventCoin event;

    public LogEventCoin(EventCoin event) {
        this.event = event;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryCoin(this.event);
    }
}
