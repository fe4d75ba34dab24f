/*
 * Adds a value to a per-card modifiable variable while the modifier is on. The value is either
 * fixed at construction or recomputed on demand. Enable adds the value and keeps the returned
 * reference, and disable removes that entry by reference. shouldForceUpdate recomputes a dynamic
 * value and reports true when the value changed or when the variable no longer contains this
 * reference.
 */
package open.batoru.data.ability.modifiers;

import java.util.Objects;
import java.util.function.Supplier;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ModifiableVariable;

public class ModifiableValueModifier<T, V, M extends ModifiableVariable<T, V, M>> extends ConstantModifier {

    private SampleModifiableVariableHandler<T, V, M> handlerSample;
    private T addValue;
    private DynamicValueHandler<T> handlerDynamicValue;
    private ModifiableVariable.ModifiableValueReference<T> valueReference;

    public ModifiableValueModifier(SampleModifiableVariableHandler<T, V, M> handlerSample, Supplier<T> constantValueSupplier) {
        this.handlerSample = handlerSample;
        // The supplier is read once, here. With no dynamic handler, shouldForceUpdate only tests
        // whether the entry is still present.
        this.addValue = constantValueSupplier.get();
    }

    public ModifiableValueModifier(SampleModifiableVariableHandler<T, V, M> handlerSample, DynamicValueHandler<T> handlerDynamicValue) {
        this.handlerSample = handlerSample;
        // addValue is null until the first shouldForceUpdate computes it, so an enable before that
        // adds null.
        this.handlerDynamicValue = handlerDynamicValue;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod == null)
            return false;

        if (this.handlerDynamicValue != null) { //check for computed value changes
            T oldAddValue = this.addValue;
            // Default target-filter sources are pointed at the source card and ability before the
            // handler computes a new value from the old one.
            TargetFilter.setDefaultSources(this.getSourceAbility().getSourceCardIndex(), this.getSourceAbility());
            this.addValue = this.handlerDynamicValue.getValue(oldAddValue);
            // For example, with an old value of 1 and a new one of 2, the field is overwritten
            // with 2 and true is returned even though the variable still holds the old entry.
            if (!Objects.equals(oldAddValue, this.addValue))
                return true;
        }

        //check if the value has been removed
        return !mod.containsAddedValue(this.valueReference);
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            // The reference marks this particular entry, so two modifiers that add equal values
            // can still be removed separately.
            this.valueReference = mod.addValue(this.addValue);
        }
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            mod.removeValue(this.valueReference);
        }
    }

    @Override
    public void dispose() {
        this.handlerSample = null;
        this.handlerDynamicValue = null;
        this.valueReference = null;
        super.dispose();
    }
}
