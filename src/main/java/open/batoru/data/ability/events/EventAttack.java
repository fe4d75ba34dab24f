/*
 * Tracks one attack by a card and closes it once the attack ends. The attacker can be replaced
 * during the attack, and callOnAttackEnd clears the caller's attacking flag before running any
 * post-attack triggers.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventAttack extends PostAttackGameEvent{
	/**
	 * Stays null until setActiveAttacker is called; until then the caller counts as the attacker.
	 */
	private CardIndex activeAttacker;
	public EventAttack(CardIndex caller) {
		super(GameConst.GameEventId.ATTACK, caller, null, null, null);
	}
	
	public void setActiveAttacker(CardIndex cardIndex) {
		this.activeAttacker = cardIndex;
	}
	
	public CardIndex getActiveAttacker() {
		// Falls back to the caller card, so the result is null only when the caller is null as
		// well.
		return activeAttacker == null ? getCallerCardIndex() : activeAttacker;
	}
	
	public void callOnAttackEnd(boolean didAttackDealDamage) {
		// Both checks are needed because the caller, or the card instance behind it, may be gone
		// by the end of the attack.
		if (getCallerCardIndex() != null && getCallerCardIndex().getIndexedInstance() != null)
			getCallerCardIndex().getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.ATTACKING);
		// Waiting effects are resolved only after the triggers have run, and only when there are
		// triggers at all.
		if (hasPostAttackTriggers()) {
			callPostAttackTriggers(didAttackDealDamage);
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		}
	}
}
