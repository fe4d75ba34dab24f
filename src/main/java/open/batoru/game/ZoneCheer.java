package open.batoru.game;

import open.batoru.core.gameplay.GameConst;

public class ZoneCheer extends ZoneSIGNI {

    // This is just a SIGNI zone at the moment.

    public ZoneCheer(double x, double y) {
        // Behaves as a SIGNI zone whose location is CHEER.
        super(x, y, GameConst.CardLocation.CHEER);
    }

}
