/*
 * Adds a by-reference value to a per-card modifiable variable while enabled and removes it on
 * disable. The variable is looked up afresh through the handler each time.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ValueByReference;

/**
 * ValueByReferenceModifier добавляет значение по ссылке ({@link ValueByReference}) к изменяемой переменной карты,
 * которую возвращает переданный обработчик, на время своего действия и убирает его при отключении.
 */

public class ValueByReferenceModifier<T, V, M extends ModifiableVariable<T, V, M>> extends ConstantModifier
{
	private SampleModifiableVariableHandler<T, V, M> handlerSample;
	private ValueByReference<V> valueByRef;
	
	public ValueByReferenceModifier(final SampleModifiableVariableHandler<T, V, M> handlerSample,
			final ValueByReference<V> valueByRef)
	{
		this.handlerSample = handlerSample;
		this.valueByRef = valueByRef;
	}
	
	@Override
	void internalEnable(final CardIndex cardIndex)
	{
		final ModifiableVariable<T, V, M> mod = handlerSample.getModifiableVariable(cardIndex);
		// Cards for which the handler yields no variable are skipped.
		if( mod != null )
			mod.addByReferenceValue(valueByRef, getSourceAbility());
	}
	
	@Override
	void internalDisable(final CardIndex cardIndex)
	{
		final ModifiableVariable<T, V, M> mod = handlerSample.getModifiableVariable(cardIndex);
		// Removal relies on the same valueByRef instance that was added.
		if( mod != null )
			mod.removeByReferenceValue(valueByRef);
	}
	
	@Override
	public void dispose()
	{
		handlerSample = null;
		valueByRef = null;
		
		super.dispose();
	}
}
