/*
 * Records that a card was targeted, keeping the card, ability and cost behind it and the player
 * role on the targeting side.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public final class EventTarget extends GameEvent{
	/**
	 * Kept apart from the card arguments so listeners can check which player's side did the
	 * targeting.
	 */
	private final Game.GamePlayerRole sourceTargetRole;
	public EventTarget(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, Game.GamePlayerRole sourceTargetRole) {
		super(GameConst.GameEventId.TARGET, caller, source, sourceAbility, sourceCost);
		this.sourceTargetRole = sourceTargetRole;
	}
	
	public Game.GamePlayerRole getSourceTargetRole() {
		return sourceTargetRole;
	}
	
	/**
	 * Casts the current event, so call it only while an EventTarget is being handled; any other
	 * event type throws ClassCastException.
	 */
	public static Game.GamePlayerRole getDataSourceTargetRole() {
		return ((EventTarget)CardAbilities.getEvent()).getSourceTargetRole();
	}
	
}
