package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantEffect;

/**
 * Card game actions that mark their card index with transient flags. Used to apply, update, and remove persistent
 * effects from ConstantEffect abilities.
 */
public abstract class TransientCardGameAction extends CardGameAction {

	private CardIndex cardIndex;

	public TransientCardGameAction() {}

	public TransientCardGameAction(CardIndex cardIndex) {
		setCardIndex(cardIndex);
	}

	/**
	 * Each call registers a new blocked handler. A blocked action that is last AtOnce still resets
	 * the transient flags.
	 */
	public final void setCardIndex(CardIndex cardIndex) {
		this.cardIndex = cardIndex;

		setOnActionBlocked(() -> {
			if (isLastAtOnce()) {
				resetTransientPersistEffectFlags();
			}
		});
	}

	public final CardIndex getCardIndex() {
		return cardIndex;
	}

	public final void addCardIndexData() {

		cardIndex.updatePreTransientLocation();
		super.addCardIndexData(cardIndex);

		// Only a card with an indexed instance that is not under another card gets marked.
		if (cardIndex == null || cardIndex.getIndexedInstance() == null || cardIndex.getUnderType() != GameConst.CardUnderType.NONE) {
			return;
		}

		for (final Ability ability : cardIndex.getIndexedInstance().getAbilityList()) {
			// Only disabled or muted constant effects not yet carrying the retain flag are marked.
			if (ability instanceof ConstantEffect && (ability.isDisabled() || ability.isMuted())
					&& (ability.getFlags().getValue() & Ability.AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT) == 0) {

				// mark disabled/muted constant effects so that the flag can be reset once the action is done
				ability.getFlags().addValue(Ability.AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
			}
		}

		cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT);

		// The reset is registered only on the last AtOnce action. For a non-overridable action
		// with an override result, the source original action must also be last AtOnce.
		if (isLastAtOnce() && (!isNonOverridableAction() || getSourceOverrideResult() == null
				|| getSourceOverrideResult().getSourceOriginalAction().isLastAtOnce())) { // avoid setting reset effect flags for lower-layer actions if the upper-layer action is also AtOnce

			setOnActionCompleted(this::resetTransientPersistEffectFlags);
		}
	}

	protected void resetTransientPersistEffectFlags() {

		boolean mustUpdateConstAbilities = false;
		TransientCardGameAction action = this;

		// Walks back through the previous AtOnce chain, resetting each card. Every earlier action
		// in the chain must be a TransientCardGameAction, or the cast throws ClassCastException.
		do {
			if (action.getCardIndex() != null && action.getCardIndex().getIndexedInstance() != null && // even if action was blocked
					action.getCardIndex().getIndexedInstance().isState(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT)) {

				for (final Ability ability : action.getCardIndex().getIndexedInstance().getAbilityList()) {
					if (!(ability instanceof ConstantEffect)) {
						continue;
					}
					if ((ability.getFlags().getValue() & Ability.AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT) != 0) {
						ability.getFlags().removeValue(Ability.AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
					}
					// Set for every ConstantEffect present, not only the ones that were flagged.
					mustUpdateConstAbilities = true;
				}
				action.getCardIndex().getIndexedInstance().resetAbilityFlags();
				action.getCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.TRANSIENT_PERSIST_EFFECT);
			}
		} while ((action = (TransientCardGameAction) action.getPrevAtOnceAction()) != null);

		// Constant abilities are recalculated once, after the whole chain is processed.
		if (mustUpdateConstAbilities) {
			Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
		}
	}
}
