/*
 * Records that a card gained an ability, keeping the gained ability next to the ability that
 * granted it. The static reader lets ability code fetch the gained ability from whatever event is
 * current.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;

public final class EventAbilityGain extends GameEvent{
	private final Ability gainedAbility;
	public EventAbilityGain(CardIndex caller, Ability gainedAbility, Ability sourceAbility) {
		// The source card is read from sourceAbility, so sourceAbility must not be null or
		// construction throws a NullPointerException.
		super(GameConst.GameEventId.ABILITY_GAIN, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);
		this.gainedAbility = gainedAbility;
	}
	
	public Ability getGainedAbility() {
		return gainedAbility;
	}
	
	/**
	 * Casts the current event from CardAbilities, so call it only while an EventAbilityGain is
	 * being handled; any other event type throws ClassCastException.
	 */
	public static Ability getDataGainedAbility() {
		return ((EventAbilityGain)CardAbilities.getEvent()).getGainedAbility();
	}
}
