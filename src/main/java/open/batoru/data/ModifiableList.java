package open.batoru.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Each added value is a single element appended after the base list, not a list of its own.
 */
public class ModifiableList<T> extends ModifiableVariable<T, List<T>, ModifiableList<T>> {

    public ModifiableList(List<T> defaultValue) {
        super(defaultValue);
    }


    /**
     * Gets the default value of this list modifiable.
     *
     * @return immutable copy of the default list.
     */
    @Override
    public List<T> getDefaultValue() {
        // List.copyOf rejects null, so a null default list or a null element throws here.
        return List.copyOf(super.getDefaultValue());
    }

    /**
     * Returns the base list after applying base modifications (if any).
     *
     * @return immutable copy of the base list created from default value.
     */
    @Override
    public List<T> getBaseValue() {
        return List.copyOf(super.getBaseValue());
    }

    /**
     * Returns the final list value of this modifiable source.
     * <p>
     * The final list is built by copying the base list and then
     * appending the final value of every added modifiable value.
     *
     * @return list containing base items followed by added items.
     */
    @Override
    public List<T> getValue() {
        // Order is base items first, then added values in insertion order, then the current
        // external values.
        List<T> list = new ArrayList<>(getBaseValue());
        List<ModifiableVariable.ModifiableValueReference<T>> addedValues = getAddedValuesSnapshot();
        for (ModifiableVariable.ModifiableValueReference<T> addedValue : addedValues) {
            list.add(addedValue.value());
        }
        return list;
    }

}
