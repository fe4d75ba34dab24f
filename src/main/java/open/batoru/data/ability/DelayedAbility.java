/*
 * Ability fired on ABILITY_DELAYED events. It reacts only to events whose source ability is
 * itself, and it carries flags to ignore location and under-flag checks.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;

/**
 * <h3>Delayed</h3>
 * Abilities with designated DELAYED flag.
 */
public class DelayedAbility extends Ability {

    public DelayedAbility(AbilityEffectNoSource effect) {
        super();
        setEffect(effect);
        setActiveEvent(GameConst.GameEventId.ABILITY_DELAYED);
        getFlags().addValue(AbilityFlag.IGNORE_LOCATION | AbilityFlag.IGNORE_UNDER_FLAGS);
        // Runs at init: when attached under a CheckZoneAbility that has modal choice support, the
        // nested description offset shifts by -1.
        setOnAbilityInit(() -> {
            // Since this is literally a nested ability, adjust description offset:
            Ability sourceAttachAbility = getSourceAttachAbility();
            if (sourceAttachAbility instanceof CheckZoneAbility) {
                CheckZoneAbility checkZoneAbility = (CheckZoneAbility) sourceAttachAbility;
                if (checkZoneAbility.getModalChoiceSupport() != null) {
                    setNestedDescriptionOffset(-1);
                }
            }
        });
    }

    @Override
    public boolean isActiveDuringEvent(GameEvent event) {
        // The identity check keeps other delayed abilities' events from triggering this one.
        return super.isActiveDuringEvent(event) && event.getSourceAbility() == this;
    }

}
