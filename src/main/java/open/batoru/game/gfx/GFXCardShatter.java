/*
 * Breaks the card's 3D model into pieces on attach and pushes each piece along Z by a random
 * amount capped by maxStrength; detach removes the shatter.
 */
package open.batoru.game.gfx;

import open.batoru.UtilRandom;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.Group3D;

public class GFXCardShatter extends GFX {

    private final CardIndex cardIndex;
    private final int maxStrength;

    public GFXCardShatter(CardIndex cardIndex, int maxStrength) {
        this.cardIndex = cardIndex;
        this.maxStrength = maxStrength;
    }

    @Override
    protected void onAttached() {
        cardIndex.getSourceCard3D().shatter();
        // shatter() must run first so that getShatter() has pieces. Each child is cast to Group3D
        // and given its own offset from UtilRandom.get(0, maxStrength).
        cardIndex.getSourceCard3D().getShatter().getChildren().forEach(child -> {
            ((Group3D)child).setTransZ(UtilRandom.get(0, maxStrength));
        });
    }

    @Override
    protected void onDetached() {
        cardIndex.getSourceCard3D().removeShatter();
    }

}
