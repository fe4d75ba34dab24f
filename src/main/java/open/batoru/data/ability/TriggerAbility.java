/*
 * Ability bound to a given game event, built from an effect with or without its source, and always
 * reporting itself as activated.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;

public final class TriggerAbility extends Ability
{
    public TriggerAbility(GameConst.GameEventId event, AbilityEffectWithSource effect)
    {
        setEffect(effect);
        setActiveEvent(event);
    }

    public TriggerAbility(GameConst.GameEventId event, AbilityEffectNoSource effect)
    {
        setEffect(effect);
        setActiveEvent(event);
    }

    @Override
    public boolean isActivated()
    {
        return true;
    }
}
