/*
 * Ends the effect processor's current cut-in response as a mid-effect action and completes
 * immediately.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;

public class ActionEffectEndCutInResponse extends GameAction<Boolean> {

	@Override
	protected void dispatch() {
		treatAsMidEffAction();
		Game.getCurrentGame().getGameRules().getEffectProcessor().endCutInResponse();
		setAsCompleted();
	}

}
