/*
 * Attaches a handler to a per-card modifiable variable while the modifier is on, and detaches it
 * when it is off. Both enable and disable look up the variable for the given card through the
 * sample handler, and both skip the step if the lookup gives null.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

public class ModifiableAddedValueModifier<T, V, M extends ModifiableVariable<T, V, M>> extends ConstantModifier {

    private SampleModifiableVariableHandler<T, V, M> handlerSample;
    private ModifiableVariable.AddedValueModifierHandler<T, M> handlerModifier;

    public ModifiableAddedValueModifier(SampleModifiableVariableHandler<T, V, M> handlerSample, ModifiableVariable.AddedValueModifierHandler<T, M> handlerModifier) {
        this.handlerSample = handlerSample;
        this.handlerModifier = handlerModifier;
        // Priority is raised once at construction. PlayerAbilitySuppressModifier raises it twice,
        // and PlayerDisableAllChronoRecordsModifier does not raise it.
        increasePriority();
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.addAddedValueModifier(this.handlerModifier);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // The lookup must give the same variable as it did at enable, so that this exact handler
        // object is the one removed.
        ModifiableVariable<T, V, M> mod = this.handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.removeAddedValueModifier(this.handlerModifier);
    }

    @Override
    public void dispose() {
        // Dispose must follow the last disable, because both enable and disable dereference
        // handlerSample.
        this.handlerSample = null;
        this.handlerModifier = null;
        super.dispose();
    }
}
