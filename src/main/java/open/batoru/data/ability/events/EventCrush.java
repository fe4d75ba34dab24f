/*
 * Records that a card was crushed. As a post-attack event it can carry triggers that run when an
 * attack ends, and it notes whether attack damage caused the crush.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventCrush extends PostAttackGameEvent{
	/**
	 * Lets listeners tell a crush from attack damage apart from one caused by an ability or cost.
	 */
	private final boolean isAttackDamage;
	public EventCrush(CardIndex caller,
			CardIndex source,
			Ability sourceAbility,
			AbilityCost sourceCost,
			boolean isAttackDamage) {
		super(GameConst.GameEventId.CRUSH, caller, source, sourceAbility, sourceCost);
		this.isAttackDamage = isAttackDamage;
	}
	
	public boolean isAttackDamage() {
		return isAttackDamage;
	}
	
	/**
	 * Casts the current event, so call it only while an EventCrush is being handled; any other
	 * event type throws ClassCastException.
	 */
	public static boolean getDataIsAttackDamage() {
		return ((EventCrush)CardAbilities.getEvent()).isAttackDamage();
	}
}
