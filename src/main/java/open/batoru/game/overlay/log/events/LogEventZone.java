package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryZone;

public class LogEventZone extends LogEvent {

    private final GameConst.CardLocation location;
    private final boolean sourceZoneRole;
    private final boolean sourceTargetRole;

    public LogEventZone(GameConst.CardLocation location, Game.GamePlayerRole sourceZoneRole, Game.GamePlayerRole sourceTargetRole) {
        this.location = location;
        this.sourceZoneRole = Game.getCurrentGame().getPlayerRole() == sourceZoneRole;
        this.sourceTargetRole = Game.getCurrentGame().getPlayerRole() == sourceTargetRole;
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryZone(location, sourceZoneRole, sourceTargetRole);
    }
}
