/*
 * Integer modifiable that adds the base value and all added and external values, then optionally
 * clamps the sum.
 */
package open.batoru.data;

import java.util.List;

public class ModifiableInteger extends ModifiableVariable<Integer, Integer, ModifiableInteger> {

    private final Integer maxValue;

    private final Integer minValue;


    public ModifiableInteger(Integer defaultValue) {
        this( defaultValue, null, null );
    }

    public ModifiableInteger(Integer defaultValue, Integer minValue, Integer maxValue) {
        super(defaultValue);

        this.minValue = minValue;
        this.maxValue = maxValue;
    }


    @Override
    public Integer getValue() {
        int value = getBaseValue();
        List<ModifiableVariable.ModifiableValueReference<Integer>> addedValues = getAddedValuesSnapshot();
        for (ModifiableVariable.ModifiableValueReference<Integer> addedValue : addedValues) {
            value += addedValue.value();
        }
        // Clamping applies only when both bounds are set; a single bound is ignored. For example,
        // a base of 3 with +5 and -1 gives 7, and min 0 with max 5 clamps that to 5.
        return (minValue == null || maxValue == null) ? value : Math.max(minValue, Math.min(maxValue, value));
    }

}
