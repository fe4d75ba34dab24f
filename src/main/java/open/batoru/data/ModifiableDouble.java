/*
 * Numeric modifiable whose value is the base value plus the sum of every added value and every
 * current external value in the snapshot.
 */
package open.batoru.data;

import java.util.List;

public class ModifiableDouble extends ModifiableVariable<Double, Double, ModifiableDouble> {

    public ModifiableDouble(Double defaultValue) {
        super(defaultValue);
    }


    @Override
    public Double getValue() {
        double value = getBaseValue();
        List<ModifiableVariable.ModifiableValueReference<Double>> addedValues = getAddedValuesSnapshot();
        for (ModifiableVariable.ModifiableValueReference<Double> addedValue : addedValues) {
            value += addedValue.value();
        }
        return value;
    }

}
