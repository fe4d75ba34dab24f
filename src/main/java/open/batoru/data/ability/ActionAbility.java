/*
 * Wraps a cost and an effect into an ability the owner picks as an action, bound to the
 * ability-action event and main use timing.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.data.ability.events.GameEvent;

/**
 * An ability that is activated when the owner of the card chooses it as an action.
 */
public class ActionAbility extends Ability {
    public ActionAbility(AbilityCost cost, AbilityEffectNoSource effect) {
        this(new AbilityCostList(cost), effect);
    }

    public ActionAbility(AbilityCostList costList, AbilityEffectNoSource effect) {
        setCost(costList);
        setEffect(effect);
        setActiveEvent(GameConst.GameEventId.ABILITY_ACTION);
        setActiveUseTiming(CardConst.UseTiming.MAIN);
    }

    @Override
    public boolean isActiveDuringEvent(GameEvent event) {
        // Besides the inherited event check, the event must carry this ability's id, so activating
        // one action ability does not resolve the card's other action abilities.
        return super.isActiveDuringEvent(event)
                && ((EventActivateAction) event).getActionAbilityId() == getAbilityId();
    }
}
