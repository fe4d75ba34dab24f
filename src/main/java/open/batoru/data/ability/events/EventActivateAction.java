/*
 * Signals an action ability activation by a card, carrying only the action's integer id.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventActivateAction extends GameEvent{
	private final int abilityIdAction;
	public EventActivateAction(CardIndex caller, int abilityIdAction) {
		// No source card, ability or cost is attached, so listeners learn which action was used
		// only through getActionAbilityId.
		super(GameConst.GameEventId.ABILITY_ACTION, caller, null, null, null);
		this.abilityIdAction = abilityIdAction;
	}
	
	public int getActionAbilityId() {
		return abilityIdAction;
	}
}
