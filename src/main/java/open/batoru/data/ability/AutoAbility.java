/*
 * Defines an ability that resolves by itself when its chosen game event occurs, with an effect
 * that may or may not take the source card. Two opt-in switches alter it: unified move events
 * widen event matching, and event source selection creates an accumulator that dispose releases.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.events.GameEventAccumulator;

/**
 * An ability that is automatically used if a certain event takes place.
 */
public class AutoAbility extends Ability {
    private boolean areUnifiedMoveEventsEnabled;
    /**
     * Stays null until enableEventSourceSelection runs, so getEventAccumulator can return null.
     */
    private GameEventAccumulator accumulator;

    public AutoAbility(GameConst.GameEventId event, AbilityEffectWithSource effect) {
        setEffect(effect);
        setActiveEvent(event);
    }

    public AutoAbility(GameConst.GameEventId event, AbilityEffectNoSource effect) {
        setEffect(effect);
        setActiveEvent(event);
    }

    AutoAbility() {
    }

    public void enableUnifiedMoveEvents() {
        areUnifiedMoveEventsEnabled = true;
    }

    public void enableEventSourceSelection() {
        accumulator = new GameEventAccumulator();
    }

    public GameEventAccumulator getEventAccumulator() {
        return accumulator;
    }

    @Override
    public boolean isActiveDuringEvent(GameEvent event) {
        // Without unified events the inherited check decides; with them, an ability set to either
        // move kind matches either move event, and any other active event never matches.
        if (!areUnifiedMoveEventsEnabled) {
            return super.isActiveDuringEvent(event);
        }
        // With unified move events, move and move-under events trigger each other.
        return (getActiveEvent() == GameConst.GameEventId.MOVE || getActiveEvent() == GameConst.GameEventId.MOVE_UNDER)
                && (event.getId() == GameConst.GameEventId.MOVE || event.getId() == GameConst.GameEventId.MOVE_UNDER);
    }

    @Override
    public void dispose() {
        if (accumulator != null) {
            accumulator.dispose();
            accumulator = null;
        }
        super.dispose();
    }
}
