/*
 * Constant modifier that adds attack modifier flags to a card while enabled, keeping the returned
 * value reference so that disable removes exactly that contribution.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

public class AttackModifier extends ConstantModifier
{	
	private final int flagsAttackModifier;
	private ModifiableVariable.ModifiableValueReference<Integer> valueReference;
	
	public AttackModifier(int flagsAttackModifier)
	{
		this.flagsAttackModifier = flagsAttackModifier;
		
		increasePriority();
	}
	
	@Override
	void internalEnable(CardIndex cardIndex)
	{
		// Only the reference from the latest enable is held; disable removes that one.
		valueReference = cardIndex.getIndexedInstance().getAttackModifierFlags().addValue(flagsAttackModifier);
	}

	@Override
	void internalDisable(CardIndex cardIndex)
	{
		cardIndex.getIndexedInstance().getAttackModifierFlags().removeValue(valueReference);
	}
	
	@Override
	public void dispose()
	{
		valueReference = null;
		
		super.dispose();
	}
}
