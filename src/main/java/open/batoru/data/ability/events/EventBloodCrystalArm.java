/*
 * Signals a blood crystal arm on the calling card, with no source, ability or cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public final class EventBloodCrystalArm extends GameEvent{
	public EventBloodCrystalArm(CardIndex caller) {
		super(GameConst.GameEventId.BLOOD_CRYSTAL_ARM, caller, null, null, null);
	}
}
