/*
 * Pairs a condition on a card index and source ability with the options to use when that condition
 * holds. getCondition passes its arguments straight to the condition.
 */
package open.batoru.data;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public class ValueByReference<V> {

    private final ValueByReferenceCondition<V> conditionByRef;

    private final ValueByReferenceOptions<V> optionsByRef;


    public ValueByReference(ValueByReferenceCondition<V> conditionByRef, ValueByReferenceOptions<V> optionsByRef) {
        this.conditionByRef = conditionByRef;
        this.optionsByRef = optionsByRef;
    }


    public boolean getCondition(CardIndex cardIndex, Ability sourceAbility) {
        return conditionByRef.check(cardIndex, sourceAbility);
    }

    public ValueByReferenceOptions<V> getOptions() {
        return optionsByRef;
    }


    /**
     * Usually supplied as a lambda. It receives the card index and ability given to getCondition.
     */
    @FunctionalInterface
    public static interface ValueByReferenceCondition<V> {
        boolean check(CardIndex cardIndex, Ability sourceAbility);
    }

}
