/*
 * Records a zone location and whether both the zone and the target belong to the local player, by
 * comparing each role with the current game's player role when built. The three values are then
 * passed to a LogEntryZone.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryZone;

public class LogEventZone extends LogEvent {

    private final GameConst.CardLocation location;
    private final boolean isOwnZone;
    private final boolean isOwnTarget;

    public LogEventZone(GameConst.CardLocation location, Game.GamePlayerRole sourceZoneRole, Game.GamePlayerRole sourceTargetRole) {
        this.location = location;
        this.isOwnZone = Game.getCurrentGame().getPlayerRole() == sourceZoneRole;
        this.isOwnTarget = Game.getCurrentGame().getPlayerRole() == sourceTargetRole;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryZone(location, isOwnZone, isOwnTarget);
    }
}
