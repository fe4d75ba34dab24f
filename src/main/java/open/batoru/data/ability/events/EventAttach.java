/*
 * Records a card being attached under another, keeping which kind of under-slot was used.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;

public final class EventAttach extends GameEvent{
	/**
	 * Set once in the constructor and never changed, so listeners always see the slot kind the
	 * attach was made with.
	 */
	private final GameConst.CardUnderType underType;
	public EventAttach(CardIndex caller, GameConst.CardUnderType underType, CardIndex source, Ability sourceAbility) {
		super(GameConst.GameEventId.ATTACH, caller, source, sourceAbility, null);
		this.underType = underType;
	}
	
	public GameConst.CardUnderType getAttachCardUnderType() {
		return underType;
	}
	
	/**
	 * Reads the under-slot kind from the current event, so call it only while an EventAttach is
	 * being handled; any other event type throws ClassCastException.
	 */
	public static GameConst.CardUnderType getDataAttachUnderType() {
		return ((EventAttach)CardAbilities.getEvent()).getAttachCardUnderType();
	}
}
