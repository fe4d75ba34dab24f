/*
 * Groups several effects for one card. On attach, each factory builds a new GFX for the card,
 * which is kept and attached; on detach, all kept effects are detached and the list is cleared, so
 * a later attach builds new ones.
 */
package open.batoru.game.gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import open.batoru.core.gameplay.CardIndex;

public class CompositeCardGFX extends GFX {

    private final CardIndex cardIndex;
    private final Function<CardIndex, GFX>[] handlers;
    private final List<GFX> list = new ArrayList<>();

    @SafeVarargs
    public CompositeCardGFX(CardIndex cardIndex, Function<CardIndex, GFX>... handlers) {
        this.cardIndex = cardIndex;
        this.handlers = handlers;
    }

    @Override
    protected void onAttached() {
        for (Function<CardIndex, GFX> function : handlers) {
            GFX gfx = function.apply(cardIndex);
            list.add(gfx);
            // This goes through GFX.attach, which hands the work to FX.run instead of calling
            // onAttached directly.
            gfx.attach();
        }
    }

    @Override
    protected void onDetached() {
        for (GFX gfx : list) {
            gfx.detach();
        }
        list.clear();
    }

}
