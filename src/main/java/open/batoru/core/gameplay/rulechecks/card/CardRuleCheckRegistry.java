/*
 * Keeps one rule check per card rule check type and one integer per rule value type, all created
 * in the constructor. Callers fetch a check by type and run it through one of the check overloads,
 * which wrap their arguments into a CardRuleCheckData. Rule values are mutable ModifiableInteger
 * objects that start at 1, and getRuleValue returns the stored object itself. dispose disposes
 * every check and then empties both maps, so the getters return null after it.
 */
package open.batoru.core.gameplay.rulechecks.card;

import java.util.EnumMap;

import open.batoru.core.Disposable;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * Needed for the unchecked cast in getRuleCheck, whose return type is chosen by the caller.
 */
@SuppressWarnings("unchecked")
public class CardRuleCheckRegistry implements Disposable {

    /**
     * A check that turns a CardRuleCheckData into a result of type T. The default overloads only
     * build that data object and hand it to the abstract check.
     */
    public interface CardRuleCheck<T> extends Disposable {

        public T check(CardRuleCheckData data);

        public default T check(CardIndex cardIndex) {
            return check(new CardRuleCheckData(cardIndex));
        }

        public default T check(CardIndex cardIndex, CardIndex source, Ability ability, AbilityCost cost, Object... data) {
            return check(new CardRuleCheckData(cardIndex, source, ability, cost, data));
        }

        public default T check(CardIndex cardIndex, Ability sourceAbility, Object... data) {
            // A null source ability gives a null source card index instead of a call on null. The
            // cost slot is always null in this overload.
            return check(new CardRuleCheckData(cardIndex, sourceAbility != null ? sourceAbility.getSourceCardIndex() : null, sourceAbility, null, data));
        }

        public default T check(CardIndex cardIndex, GameAction<?> sourceAction, Object... data) {
            return check(new CardRuleCheckData(cardIndex, sourceAction, data));
        }

    }

    public static enum CardRuleCheckType {
        CAN_PAY_COLOR,
        CAN_GUARD,
        CAN_BE_BANISHED,
        CAN_BE_DOWNED,
        CAN_BE_UPPED,
        CAN_BE_PUT_ON_FIELD,
        CAN_BE_MOVED,
        CAN_ATTACK,
        CAN_LAND_ATTACK,
        CAN_ATTACK_BE_DISABLED,
        CAN_DEAL_DAMAGE,
        CAN_BE_TARGETED,
        CAN_BE_AFFECTED,
        CAN_POWER_BE_CHANGED,
        CAN_ABILITY_BE_ATTACHED,
        CAN_ABILITY_BE_DISABLED,
        CAN_GROW,
        MUST_BE_TARGETED,
        MUST_ATTACK_SIGNI_ZONE,
        MUST_IGNORE_GROW_LRIG_TYPE,
        COST_TO_ATTACK,
        COST_TO_LAND_ATTACK,
        COST_TO_USE_LB,
        COST_TO_ADD_DURING_SEARCH,
        ACTION_OVERRIDE
    }

    public static enum CardRuleValueType {
        MAX_ATTACH_ACCESSORY,
        ATTACK_DAMAGE_INSTANCES,
        PAY_ENER_COUNT
    }

    /**
     * Every CardRuleCheckType constant gets an entry in the constructor, so get returns non-null
     * until dispose clears the map.
     */
    private final EnumMap<CardRuleCheckType, CardRuleCheck<?>> ruleChecks;
    private final EnumMap<CardRuleValueType, ModifiableInteger> ruleValues;

    public CardRuleCheckRegistry() {
        ruleChecks = new EnumMap<>(CardRuleCheckType.class);
        ruleValues = new EnumMap<>(CardRuleValueType.class);

        ruleChecks.put(CardRuleCheckType.CAN_PAY_COLOR, new RuleCheckCanPayColor());
        ruleChecks.put(CardRuleCheckType.CAN_GUARD, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_BANISHED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_DOWNED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_UPPED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_PUT_ON_FIELD, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_MOVED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ATTACK, new RuleCheckCanAttack());
        ruleChecks.put(CardRuleCheckType.CAN_LAND_ATTACK, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ATTACK_BE_DISABLED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_DEAL_DAMAGE, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_TARGETED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_AFFECTED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_POWER_BE_CHANGED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ABILITY_BE_ATTACHED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ABILITY_BE_DISABLED, new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_GROW, new StateRuleCheck());

        // This check and MUST_IGNORE_GROW_LRIG_TYPE use a handler that returns BLOCK for every
        // input.
        ruleChecks.put(CardRuleCheckType.MUST_BE_TARGETED, new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        ruleChecks.put(CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE, new RuleCheckCanAttackSIGNIZone());
        ruleChecks.put(CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE, new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));

        ruleChecks.put(CardRuleCheckType.COST_TO_ATTACK, new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.COST_TO_LAND_ATTACK, new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.COST_TO_USE_LB, new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.COST_TO_ADD_DURING_SEARCH, new CostRuleCheck());

        ruleChecks.put(CardRuleCheckType.ACTION_OVERRIDE, new ActionOverrideRuleCheck());

        // Each rule value starts at 1.
        ruleValues.put(CardRuleValueType.MAX_ATTACH_ACCESSORY, new ModifiableInteger(1));
        ruleValues.put(CardRuleValueType.ATTACK_DAMAGE_INSTANCES, new ModifiableInteger(1));
        ruleValues.put(CardRuleValueType.PAY_ENER_COUNT, new ModifiableInteger(1));
    }

    /**
     * The cast is not checked here. Asking for the wrong concrete type fails with a
     * ClassCastException where the caller assigns the result.
     */
    public <T extends CardRuleCheck<?>> T getRuleCheck(CardRuleCheckType ruleCheckType) {
        return (T) ruleChecks.get(ruleCheckType);
    }

    public ModifiableInteger getRuleValue(CardRuleValueType ruleValueType) {
        return ruleValues.get(ruleValueType);
    }

    @Override
    public void dispose() {
        // Each check is disposed before clearing, because after clear there would be no values
        // left to dispose.
        ruleChecks.values().forEach(Disposable::dispose);
        ruleChecks.clear();
        ruleValues.clear();
    }

}
