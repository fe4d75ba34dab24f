/*
 * Returns, for a card, the modifiable variable a modifier acts on; ValueByReferenceModifier skips
 * the card when this is null.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

@FunctionalInterface
public interface SampleModifiableVariableHandler<T, V, M extends ModifiableVariable<T, V, M>>
{
	ModifiableVariable<T, V, M> getModifiableVariable(final CardIndex cardIndex);
}
