/*
 * Marks the effect processor idle before resolving waiting effects, so resolution starts from an
 * idle processor, then completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;

public class ActionEffectProcessComplete extends GameAction<Void> {

	@Override
	protected void dispatch() {
		Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(true);
		Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		setAsCompleted();
	}
	
}
