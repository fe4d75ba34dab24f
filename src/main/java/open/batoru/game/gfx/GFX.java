package open.batoru.game.gfx;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbilityShared;
import open.batoru.ui.FX;

/**
 * A class that represents entity-specific graphics and visual-effect bindings.
 */
public abstract class GFX {

    /**
     * Callback summoned when the GFX has been attached to an entity.
     */
    protected abstract void onAttached();

    /**
     * Callback summoned when the GFX has been detached from an entity.
     */
    protected abstract void onDetached();

    /** Attaches this GFX to its entity. */
    public final void attach() {
        // attach and detach wrap the callbacks in FX.run. The ability hooks below call them
        // directly instead.
        FX.run(this::onAttached);
    }

    /** Detaches this GFX from its entity. */
    public final void detach() {
        FX.run(this::onDetached);
    }

    public static void attachToChronoRecord(ChronoRecordScheduler.ChronoRecord record, GFX gfx) {
        record.setOnChronoRecordAdded(gfx::attach);
        record.setOnChronoRecordExpired(gfx::detach);
    }

    public static void attachToAbility(Ability ability, GFX gfx) {
        // The card index passed to the callbacks is ignored. The same GFX is attached and detached
        // for every card.
        ability.setOnAbilityEnabled(cardIndex -> gfx.onAttached());
        ability.setOnAbilityDisabled(cardIndex -> gfx.onDetached());
    }

    /**
     * The map is created once per call and shared by both callbacks. It holds one GFX per card
     * index.
     */
    public static void attachToSharedAbility(ConstantAbilityShared abilityShared, Function<CardIndex, GFX> handlerGFX) {
        Map<CardIndex, GFX> mapSharedGFX = new HashMap<>();

        abilityShared.setOnAbilityEnabled(cardIndex -> {
            GFX gfx = handlerGFX.apply(cardIndex);
            gfx.onAttached();
            // Only the first GFX stored for a card index is kept, and only that one is detached on
            // disable.
            mapSharedGFX.putIfAbsent(cardIndex, gfx);
        });

        abilityShared.setOnAbilityDisabled(cardIndex -> {
            // Returning null removes the entry, so the next enable for that card creates a new
            // GFX.
            mapSharedGFX.computeIfPresent(cardIndex, (c, gfx) -> {
                gfx.onDetached();
                return null;
            });
        });
    }

}
