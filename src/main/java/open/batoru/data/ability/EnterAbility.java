package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * Represents an ENTER-event type ability, optionally with a cost ({@link AbilityCost} or {@link AbilityCostList}).
 */
public class EnterAbility extends Ability {

    public EnterAbility(AbilityEffectNoSource effect) {
        super();
        setEffect(effect);
        setActiveEvent(GameConst.GameEventId.ENTER);
    }

    /**
     * A single cost is wrapped in a one-item list.
     */
    public EnterAbility(AbilityCost cost, AbilityEffectNoSource effect) {
        this(new AbilityCostList(cost), effect);
    }

    public EnterAbility(AbilityCostList costList, AbilityEffectNoSource effect) {
        // Sets the effect and the ENTER event first, then attaches the cost.
        this(effect);
        setCost(costList);
    }

}
