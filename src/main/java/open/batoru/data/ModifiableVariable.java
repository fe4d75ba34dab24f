/*
 * Base for values computed from layers: a default, a stack of base values where the last one set
 * wins, added values of type T, and live external sources. Each subclass's getValue combines these
 * layers into a V. Each mutating call reads the old value first, changes the lists, then hands the
 * old and new values to the listeners. Added values pass through the registered modifier chain
 * before they are stored, and temporary ones can be dropped together. By-reference entries, the
 * source ability and the card index are only stored and returned here.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

/**
 * T is the type of one added value, V is the computed result, and M is the concrete subclass,
 * which self() relies on.
 */
public abstract class ModifiableVariable<T, V, M extends ModifiableVariable<T, V, M>> {

    @FunctionalInterface
    public interface OnValueChangedHandler<V> {
        void handle(V oldValue, V newValue);
    }


    @FunctionalInterface
    public interface AddedValueModifierHandler<T, M extends ModifiableVariable<T, ?, M>> {
        T handle(M modifiable, T value);
    }


    @FunctionalInterface
    public interface ExternalValue<T> {
        T getValue();
    }


    /**
     * This is a record, so equals compares the wrapped value. List remove and contains therefore
     * match any reference with an equal value, while the reference-taking add methods reject only
     * the same instance.
     */
    public static record ModifiableValueReference<T>(T value) {

    }


    private final V defaultValue;


    /**
     * Works as a stack: getBaseValue reads the last entry, so removing that entry brings back the
     * one before it.
     */
    private final List<ModifiableValueReference<V>> baseValues = new ArrayList<>();

    private final List<ModifiableValueReference<T>> addedValues = new ArrayList<>();

    private final List<ExternalValue<T>> externalValues = new ArrayList<>();

    /**
     * Holds references that are also in addedValues, so clearTemporaryValues can remove just
     * these.
     */
    private final List<ModifiableValueReference<T>> tempValues = new ArrayList<>();


    private final List<OnValueChangedHandler<V>> listValueListeners = new ArrayList<>();


    private final List<AddedValueModifierHandler<T, M>> listAddedValueModifiers = new ArrayList<>();


    /**
     * Parallel to listValueByRefSourceAbilityRef. Both lists are changed at the same index, so
     * entry i pairs with ability i.
     */
    private final List<ValueByReference<V>> listValueByRef = new ArrayList<>();

    private final List<Ability> listValueByRefSourceAbilityRef = new ArrayList<>();


    private Ability sourceAbility;

    private CardIndex sourceCardIndex;


    public ModifiableVariable(V defaultValue) {
        this.defaultValue = defaultValue;
    }


    public ModifiableVariable.ModifiableValueReference<V> setBaseValue(V newValue) {
        // Null is ignored. The returned reference is the handle to pass to removeBaseValue later.
        if (newValue == null) return null;

        V oldValue = getValue();

        ModifiableValueReference<V> valueReference = new ModifiableValueReference<V>(newValue);
        baseValues.add(valueReference);

        notifyOnValueChanged(oldValue);
        return valueReference;
    }

    public void setBaseValue(ModifiableVariable.ModifiableValueReference<V> valueReference) {
        if (valueReference == null || baseValues.stream().anyMatch(v -> v == valueReference)) return;

        V oldValue = getValue();

        baseValues.add(valueReference);

        notifyOnValueChanged(oldValue);
    }

    public void removeBaseValue(ModifiableValueReference<V> valueReference) {
        if (valueReference == null) return;

        V oldValue = getValue();

        // Removes the first entry equal to the reference, and listeners are told only when
        // something was removed.
        if ( baseValues.remove(valueReference) ) {
            notifyOnValueChanged(oldValue);
        }
    }

    public boolean containsBaseValue(ModifiableValueReference<V> value) {
        return baseValues.contains(value);
    }


    public ModifiableVariable.ModifiableValueReference<T> addValue(T newValue) {
        if (newValue == null) return null;

        V oldValue = getValue();

        // Each modifier receives the previous one's output, in registration order, so the value
        // stored is the output of the whole chain.
        for (AddedValueModifierHandler<T, M> handler : listAddedValueModifiers) {
            newValue = handler.handle(self(), newValue);
        }

        ModifiableValueReference<T> valueReference = new ModifiableValueReference<>(newValue);
        addedValues.add(valueReference);

        notifyOnValueChanged(oldValue);
        return valueReference;
    }

    public void addValue(ModifiableValueReference<T> valueReference) {
        if (valueReference == null || addedValues.stream().anyMatch(v -> v == valueReference)) return;

        V oldValue = getValue();

        addedValues.add(valueReference);

        notifyOnValueChanged(oldValue);
    }

    public void removeValue(ModifiableValueReference<T> valueReference) {
        if (valueReference == null) return;

        V oldValue = getValue();

        if ( addedValues.remove(valueReference) ) {
            notifyOnValueChanged(oldValue);
        }
    }

    public boolean containsAddedValue(ModifiableValueReference<T> value) {
        return addedValues.contains(value);
    }

    /**
     * Runs the same modifier chain as addValue but stores nothing and notifies no one, giving a
     * preview of what would be added.
     */
    public T testAddedValue(T newValue) {
        if (newValue == null) return null;

        for (AddedValueModifierHandler<T, M> handler : listAddedValueModifiers) {
            newValue = handler.handle(self(), newValue);
        }
        return newValue;
    }


    public void addTemporaryValue(T newValue) {
        // Goes through addValue, so modifiers and listeners apply as they do for a normal add.
        ModifiableValueReference<T> valueReference = addValue(newValue);
        if (valueReference != null) {
            tempValues.add(valueReference);
        }
    }

    public void clearTemporaryValues() {
        // Each removal notifies listeners separately.
        for (ModifiableValueReference<T> valueReference : tempValues) {
            removeValue(valueReference);
        }
        tempValues.clear();
    }


    public void resetValue() {
        // Clears only base, added and temporary values. External sources, listeners, modifiers and
        // by-reference entries stay, and listeners are notified once.
        V oldValue = getValue();

        baseValues.clear();
        addedValues.clear();
        tempValues.clear();

        notifyOnValueChanged(oldValue);
    }


    public V getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the current base value of this modifiable source.
     * <p>
     * If no base value was explicitly set, the default value is returned.
     *
     * @return base value
     */
    public V getBaseValue() {
        // With a default of 2, calling setBaseValue with 5 and then 7 gives 7. Removing the
        // reference for 7 gives 5 again.
        return baseValues.isEmpty() ? getDefaultValue() : baseValues.getLast().value();
    }

    /**
     * Returns immutable snapshot of all added values, followed by the current
     * values of all external value sources.
     *
     * @return list of added value references
     */
    public List<ModifiableVariable.ModifiableValueReference<T>> getAddedValuesSnapshot() {
        List<ModifiableVariable.ModifiableValueReference<T>> addedValues;
        List<ModifiableVariable.ExternalValue<T>> externalValues;
        // Only the copying is done under the lock. External sources are evaluated afterwards, and
        // each result is wrapped in a new reference after the added values.
        synchronized (this) {
            addedValues = List.copyOf(this.addedValues);
            externalValues = List.copyOf(this.externalValues);
        }

        List<ModifiableVariable.ModifiableValueReference<T>> snapshot = new ArrayList<>(addedValues.size() + externalValues.size());
        snapshot.addAll(addedValues);

        for (ModifiableVariable.ExternalValue<T> externalValue : externalValues) {
            snapshot.add(new ModifiableVariable.ModifiableValueReference<T>(externalValue.getValue()));
        }
        return Collections.unmodifiableList(snapshot);
    }


    /**
     * Computes and returns the effective value of this modifiable source.
     * <p>
     * Implementations define how base and added values are combined.
     *
     * @return calculated value
     */
    public abstract V getValue();


    /**
     * Notifies all registered handlers with the previous and the current value.
     *
     * @param oldValue previous value snapshot
     */
    private void notifyOnValueChanged(V oldValue) {
        // Changes away from a null value are not reported. Listeners are called even when the new
        // value equals the old one, and the new value is computed again here.
        if (oldValue == null || listValueListeners.isEmpty()) {
            return;
        }

        V newValue = getValue();

        for (OnValueChangedHandler<V> handler : listValueListeners) {
            handler.handle(oldValue, newValue);
        }
    }


    public final void setSourceAbility(Ability ability) {
        this.sourceAbility = ability;
    }

    public final Ability getSourceAbility() {
        return sourceAbility;
    }


    public final void setSourceCardIndex(CardIndex cardIndex) {
        this.sourceCardIndex = cardIndex;
    }

    public final CardIndex getSourceCardIndex() {
        return sourceCardIndex;
    }


    /**
     * Registers a listener invoked on value changes.
     *
     * @param handler listener callback
     */
    public void addValueListener(OnValueChangedHandler<V> handler) {
        listValueListeners.add(handler);
    }

    public void removeValueListener(OnValueChangedHandler<V> handler) {
        listValueListeners.remove(handler);
    }


    public void addAddedValueModifier(AddedValueModifierHandler<T, M> handler) {
        listAddedValueModifiers.add(handler);
    }

    public void removeAddedValueModifier(AddedValueModifierHandler<T, M> handler) {
        listAddedValueModifiers.remove(handler);
    }


    /**
     * Registers an external live value source.
     * <p>
     * External values are read on every get call.
     *
     * @param externalValue external value source
     */
    public void addExternalValue(ExternalValue<T> externalValue) {
        externalValues.add(externalValue);
    }

    public void removeExternalValue(ExternalValue<T> externalValue) {
        externalValues.remove(externalValue);
    }

    public boolean hasExternalValue() {
        return !externalValues.isEmpty();
    }


    public void adoptByReferenceValues(ModifiableVariable<T, V, M> modDonor) {
        // Copies each donor entry together with the ability at the same index.
        for (int i = 0; i < modDonor.getDataByReferenceValues().size(); i++) {
            addByReferenceValue(modDonor.getDataByReferenceValues().get(i), modDonor.getValueByReferenceSourceAbilityRef(i));
        }
    }

    public void addByReferenceValue(ValueByReference<V> handler, Ability sourceAbilityRC) {
        listValueByRef.add(handler);
        listValueByRefSourceAbilityRef.add(sourceAbilityRC);
    }

    public void removeByReferenceValue(ValueByReference<V> handler) {
        // Removes the first matching handler and the ability at the same position, so the two
        // lists stay aligned.
        int arrayId = listValueByRef.indexOf(handler);
        if (arrayId != -1) {
            listValueByRef.remove(arrayId);
            listValueByRefSourceAbilityRef.remove(arrayId);
        }
    }

    public List<ValueByReference<V>> getDataByReferenceValues() {
        // Returns the live internal list, not a copy.
        return listValueByRef;
    }

    public Ability getValueByReferenceSourceAbilityRef(int arrayId) {
        // An out-of-range index gives null instead of throwing.
        return (arrayId >= 0 && arrayId < listValueByRefSourceAbilityRef.size()) ? listValueByRefSourceAbilityRef.get(arrayId) : null;
    }


    @SuppressWarnings("unchecked")
    private M self() {
        // Relies on each subclass passing itself as M.
        return (M) this;
    }

}
