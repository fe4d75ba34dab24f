/*
 * Replaces the base value of a per-card modifiable variable while the modifier is on. The new
 * value is either fixed at construction or recomputed on demand. Enable sets the value and keeps
 * the returned reference, and disable removes the base value by that reference. shouldForceUpdate
 * recomputes a dynamic value and reports true when the value changed or when the variable no
 * longer holds this reference.
 */
package open.batoru.data.ability.modifiers;

import java.util.Objects;
import java.util.function.Supplier;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ModifiableVariable;

public class ModifiableBaseValueModifier<T, V, M extends ModifiableVariable<T, V, M>> extends ConstantModifier {

    private SampleModifiableVariableHandler<T, V, M> handlerSample;
    private V newBaseValue;
    private DynamicValueHandler<V> handlerDynamicValue;
    private ModifiableVariable.ModifiableValueReference<V> valueReference;

    public ModifiableBaseValueModifier(SampleModifiableVariableHandler<T, V, M> handlerSample, Supplier<V> constantValueSupplier) {
        this.handlerSample = handlerSample;
        // The supplier is read once, here. handlerDynamicValue stays null, so shouldForceUpdate
        // only checks whether the value was removed.
        this.newBaseValue = constantValueSupplier.get();
    }

    public ModifiableBaseValueModifier(SampleModifiableVariableHandler<T, V, M> handlerSample, DynamicValueHandler<V> handlerDynamicValue) {
        this.handlerSample = handlerSample;
        // newBaseValue stays null until the first shouldForceUpdate computes it, so an enable
        // before that passes null to setBaseValue.
        this.handlerDynamicValue = handlerDynamicValue;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod == null)
            return false;

        if (this.handlerDynamicValue != null) { //check for computed value changes
            V oldBaseValue = this.newBaseValue;
            // Default target-filter sources are set to the source ability's card and to the
            // ability itself before the handler runs, and the handler receives the previous value.
            TargetFilter.setDefaultSources(this.getSourceAbility().getSourceCardIndex(), this.getSourceAbility());
            this.newBaseValue = this.handlerDynamicValue.getValue(oldBaseValue);
            // For example, if the previous value was 3 and the handler returns 5, the field now
            // holds 5 and the method returns true. Objects.equals treats two nulls as equal.
            if (!Objects.equals(oldBaseValue, this.newBaseValue))
                return true;
        }

        //check if the base value has been removed
        return !mod.containsBaseValue(this.valueReference);
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            // The returned reference identifies this exact entry for the later removal and for the
            // containsBaseValue check.
            this.valueReference = mod.setBaseValue(this.newBaseValue);
        }
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            mod.removeBaseValue(this.valueReference);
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
