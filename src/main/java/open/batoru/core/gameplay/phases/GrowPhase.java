/*
 * Queues a single grow action at the start of the grow phase, then queues the phase-end action on
 * idle. The choosing player gets the manual grow, offered the candidate found from the current top
 * LRIG, unless that LRIG's level is 0; every other case queues ActionGrow.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionManualGrow;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class GrowPhase extends Phase
{
	public GrowPhase(GameConst.GamePhase id)
	{
		super(id);
	}

	@Override
	void onStart()
	{
		Log.printMessage("start: grow");

		if (PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer()))
		{
			// The current LRIG is taken from the top card of the bottom player field's LRIG zone.
			PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
			CardIndex cardIndexCurrentLRIG = field.getLRIGZone().getTopCard().getCardIndex();
			int currentLRIGLevel = cardIndexCurrentLRIG.getIndexedInstance().getLevel().getValue();
			if (currentLRIGLevel != 0)
			{
				CardIndex cardIndexNextLRIG = ActionManualGrow.getNextGrowCandidateLRIG(cardIndexCurrentLRIG);
				Game.getCurrentGame().getActionQueue().addAction(new ActionManualGrow(cardIndexCurrentLRIG, cardIndexNextLRIG));
			}
			else
			{
				Game.getCurrentGame().getActionQueue().addAction(new ActionGrow());
			}
		}
		else
		{
			Game.getCurrentGame().getActionQueue().addAction(new ActionGrow());
		}
	}

	@Override
	public void onIdle()
	{
		// No wait flag is kept here, so the phase-end action is queued on each idle call.
		Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
	}
}
