/*
 * Ends the current turn by force: terminates both players' effect buckets and clears the effects
 * sidebar before asking the game rules to end the turn, then completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.ui.UI;

public class ActionForceTurnEnd extends GameAction<Void>
{
	@Override
	protected void dispatch()
	{
		Game.getCurrentGame().getGameRules().getEffectProcessor().getTurnPlayerBucket().terminate();
		Game.getCurrentGame().getGameRules().getEffectProcessor().getTurnPlayerOpponentBucket().terminate();

		UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().clearAll();
		Game.getCurrentGame().getGameRules().forceEndTurn();
		this.setAsCompleted();
	}
}
