/*
 * Auto ability that fires on any event id from a fixed set passed at construction.
 */
package open.batoru.data.ability;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;

public class MultiEventAutoAbility extends AutoAbility {

    private final Set<GameConst.GameEventId> activeEvents;

    public MultiEventAutoAbility(AbilityEffectWithSource effect, GameConst.GameEventId... events) {
        setEffect(effect);
        // Set.of throws on duplicate or null ids, so each event may be passed only once.
        activeEvents = new HashSet<>(Set.of(events));
    }

    @Override
    public boolean isActiveDuringEvent(GameEvent event) {
        // Only event id membership is checked; the parent's isActiveDuringEvent is not called.
        return activeEvents.contains(event.getId());
    }

}
