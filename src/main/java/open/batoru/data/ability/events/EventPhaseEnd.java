/*
 * Signals the end of a game phase, with no caller or source. It keeps the phase so that abilities
 * can ask which phase has just ended.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.CardAbilities;

/** The event that occurs when a game phase has ended */
public final class EventPhaseEnd extends GameEvent{
	private final GameConst.GamePhase phase;
	public EventPhaseEnd(GameConst.GamePhase phase){
		// Phase events have no card, ability or cost, so every card-related argument is null.
		super(GameConst.GameEventId.PHASE_END, null, null, null, null);
		this.phase = phase;
	}
	
	public GameConst.GamePhase getPhase(){
		return phase;
	}
	
	/**
	 * Casts the current event, so call it only while an EventPhaseEnd is being handled; any other
	 * event type throws ClassCastException.
	 */
	public static GameConst.GamePhase getDataGamePhase() {
		return ((EventPhaseEnd) CardAbilities.getEvent()).getPhase();
	}
}
