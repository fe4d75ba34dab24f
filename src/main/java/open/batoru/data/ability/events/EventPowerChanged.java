/*
 * Records a change to a card's power, carrying both the new value and the amount added. Two
 * constructors differ only in whether a cost is given, and static readers expose both numbers from
 * the current event.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventPowerChanged extends GameEvent {
	/**
	 * Both are stored as given, and nothing checks that they agree with each other or with the
	 * card's earlier power.
	 */
	private final double newValue, addValue;
	public EventPowerChanged(CardIndex caller, Ability sourceAbility, double newValue, double addValue) {
		// Delegates with a null cost, for power changes that no cost caused.
		this(caller, sourceAbility, null, newValue, addValue);
	}
	
	public EventPowerChanged(CardIndex caller, Ability sourceAbility, AbilityCost sourceCost, double newValue, double addValue) {
		// The source card is read from sourceAbility, so it must not be null.
		super(GameConst.GameEventId.POWER_CHANGED, caller, sourceAbility.getSourceCardIndex(), sourceAbility, sourceCost);
		this.newValue = newValue;
		this.addValue = addValue;
	}
	
	public double getNewValue() {
		return newValue;
	}
	
	public double getAddedValue() {
		return addValue;
	}
	
	/**
	 * Both static readers cast the current event, so use them only while an EventPowerChanged is
	 * being handled; any other type throws ClassCastException.
	 */
	public static double getDataNewValue() {
		return ((EventPowerChanged)CardAbilities.getEvent()).getNewValue();
	}
	
	public static double getDataAddedValue() {
		return ((EventPowerChanged)CardAbilities.getEvent()).getAddedValue();
	}
}
