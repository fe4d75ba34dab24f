/*
 * Hides a SIGNI zone for a set span of time. Dispatch hides the zone's node, clears its under-card
 * indicators and tags the top card's live instance with KILL_ME. It then schedules a chrono record
 * whose expiry shows the node again. The action marks itself completed at once, without waiting
 * for that record to expire.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.FX;

public class ActionZoneErase extends GameAction<Void> {
    private final ZoneSIGNI zoneSIGNI;
    private final ChronoDuration chronoDuration;

    public ActionZoneErase(ZoneSIGNI zoneSIGNI, ChronoDuration chronoDuration) {
        this.zoneSIGNI = zoneSIGNI;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        zoneSIGNI.getNode().setVisible(false);
        zoneSIGNI.getZoneUnderCardsIndicators().clearAll();

        Card3D card3D = zoneSIGNI.getTopCard();
        // An empty zone, or a top card with no indexed instance, flags nothing, but the zone is
        // still hidden and restored later.
        if (card3D != null && card3D.getCardIndex().getIndexedInstance() != null) {
            // flag the top card of the hidden zone
            card3D.getCardIndex().getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
        }

        ChronoRecordScheduler.ChronoRecord record = new ChronoRecordScheduler.ChronoRecord(chronoDuration);
        // The restore runs through FX.run, so the node becomes visible again only when this
        // record's duration expires.
        record.setOnChronoRecordExpired(() -> FX.run(() -> zoneSIGNI.getNode().setVisible(true)));
        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
        setAsCompleted();
    }
}
