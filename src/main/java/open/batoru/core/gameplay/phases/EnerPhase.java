/*
 * Runs the ener phase: when the turn player has cards in hand or getSIGNICount(true) is above
 * zero, it queues one ener-charge action and keeps the phase open until that action ends.
 * Otherwise nothing is queued, and the first idle call ends the phase.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionEnerCharge;
import open.batoru.core.gameplay.actions.ActionManualEnerCharge;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class EnerPhase extends Phase
{
	/**
	 * Set when the charge action is queued and cleared by its completed or overridden callback;
	 * onIdle holds the phase while it is true.
	 */
	private boolean wait;

	public EnerPhase(GameConst.GamePhase id)
	{
		super(id);
	}

	@Override
	void onStart()
	{
		Log.printMessage("start: ener");

		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.getCurrentGame().getGameRules().getTurnPlayer());
		if (field.getHand().getTotalCards() > 0 || field.getSIGNICount(true) > 0)
		{
			wait = true;

			@SuppressWarnings("unchecked")
			GameAction<CardIndex> action;
			// The choosing player gets the manual charge action, and any other player gets
			// ActionEnerCharge(true).
			if (PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer()))
			{
				action = new ActionManualEnerCharge();
			}
			else
			{
				action = new ActionEnerCharge(true);
			}

			action.setOnActionCompleted(() ->
			{
				wait = false;
			});
			// Clearing on override as well as on completion keeps onIdle from waiting forever.
			action.setOnActionOverridden(() ->
			{
				wait = false;
			});
			Game.getCurrentGame().getActionQueue().addAction(action);
		}
	}

	@Override
	public void onIdle()
	{
		if (wait)
		{
			return;
		}
		Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
	}
}
