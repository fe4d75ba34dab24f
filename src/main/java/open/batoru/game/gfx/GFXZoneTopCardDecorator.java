package open.batoru.game.gfx;

import java.util.function.Function;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;

/**
 * Adds adjustable {@link GFX} to the zone top card
 */
public class GFXZoneTopCardDecorator extends GFX {
    private final Zone zone;
    private final Function<CardIndex, GFX> handlerSample;
    private Runnable handler;
    private GFX gfx;

    /**
     * @param rolePlayer a player role
     * @param location a zone location
     * @param handlerSample a function that returns the GFX to attach for the passed card
     */
    public GFXZoneTopCardDecorator(Game.GamePlayerRole rolePlayer, GameConst.CardLocation location,
                                   Function<CardIndex, GFX> handlerSample) {
        final Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
        if (zone == null) {
            throw new IllegalArgumentException();
        }
        this.zone = zone;
        this.handlerSample = handlerSample;
    }

    @Override
    protected void onAttached() {
        // Decorates the current top card at once, without waiting for the next zone update.
        updateNode();
        // The reference is kept so that onDetached removes the same handler it registered.
        handler = this::updateNode;
        zone.setOnZoneUpdated(handler);
    }

    private void updateNode() {
        //swap the GFX when the top card's GFX changes, detach it when the zone is empty
        if (zone.getTotalCards() != 0) {
            GFX gfxNew = handlerSample.apply(zone.getTopCard().getCardIndex());
            // Compared by identity. The function must return the same instance for an unchanged
            // card, or the GFX is detached and attached again on every zone update.
            if (gfx != gfxNew) {
                if (gfx != null) {
                    gfx.detach();
                }
                gfx = gfxNew;
                gfx.attach();
            }
        } else {
            if (gfx != null) {
                gfx.detach();
                gfx = null;
            }
        }
    }

    @Override
    protected void onDetached() {
        if (gfx != null) {
            gfx.detach();
            gfx = null;
        }
        zone.removeOnZoneUpdatedHandler(handler);
        handler = null;
    }
}
