/*
 * Adds a fixed set of state flags to a card while enabled and removes them on disable. It fires a
 * freeze event when the flags newly freeze the card.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventFreeze;

/**
 * Модификатор флагов состояния карты. Добавляет заданные флаги к состоянию карты на время своего действия.
 * <p>
 * Если добавляется заморозка, а карта ещё не заморожена, вызывается событие {@link EventFreeze}.
 */

public class StateFlagModifier extends ConstantModifier
{
	private final int flagsState;
	/**
	 * Reference returned by the latest addValue; disable removes exactly this contribution.
	 */
	private ModifiableVariable.ModifiableValueReference<Integer> valueReference;
	
	public StateFlagModifier(final int flagsState)
	{
		this.flagsState = flagsState;
	}
	
	@Override
	public boolean shouldForceUpdate(final CardIndex cardIndex)
	{
		// Forces a re-apply when the card still exists, getLastState reports true, and this
		// modifier's added value is no longer in the card's flags.
		return cardIndex.getIndexedInstance() != null
				&& getLastState(cardIndex)
				&& !cardIndex.getIndexedInstance().getCardStateFlags().containsAddedValue(valueReference);
	}
	
	@Override
	void internalEnable(final CardIndex cardIndex)
	{
		final ModifiableFlag flagsCardState = cardIndex.getIndexedInstance().getCardStateFlags();
		// Checked before the flags are added, because afterwards the card would already count as
		// frozen. Example: card flags 0 with flagsState FROZEN fires EventFreeze; a card that is
		// already FROZEN does not.
		if( (flagsCardState.getValue() & GameConst.CardStateFlag.FROZEN) == 0 && (flagsState & GameConst.CardStateFlag.FROZEN) != 0 )
			Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(),
					new EventFreeze(cardIndex, getSourceAbility()));
		valueReference = flagsCardState.addValue(flagsState);
	}
	
	@Override
	void internalDisable(final CardIndex cardIndex)
	{
		cardIndex.getIndexedInstance().getCardStateFlags().removeValue(valueReference);
	}
	
	@Override
	public void dispose()
	{
		valueReference = null;
		
		super.dispose();
	}
}
