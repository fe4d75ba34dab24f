/*
 * End phase of a turn. On start the turn player's hand is cut down to the MAX_HAND_SIZE rule
 * value, with a manual choice when the turn player is the choosing player and an ActionDiscard
 * otherwise. On end both players' check zones are emptied into the trash, and on idle the phase
 * advance is queued.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceEnd;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.ZoneCheck;
import open.batoru.ui.UI;

public class EndPhase extends Phase{
	
	public EndPhase(GameConst.GamePhase id){
		super(id);
	}

	@Override
	void onStart(){
		Log.printMessage("start: end");

		//Discard any excess cards from the turn player's hand
		final Game.GamePlayerRole roleTurnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
		final int current = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(roleTurnPlayer).getHand().getTotalCards();
		final int max = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(roleTurnPlayer).getRuleValue(PlayerRuleCheckRegistry.PlayerRuleValueType.MAX_HAND_SIZE).getValue();
		// For example, 8 cards with a maximum of 6 gives 2 to discard; at or under the maximum the
		// result is zero or negative and nothing is queued.
		final int numToDiscard = current - max;
		if(numToDiscard > 0){
			if(PlayerControl.isChoosingPlayer(Game.getCurrentGame().getGameRules().getTurnPlayer())){
				// Passing numToDiscard as both bounds forces exactly that many cards to be chosen.
				Game.getCurrentGame().getActionQueue().addAction(new ActionManualDiscard(numToDiscard, numToDiscard, AbilityConst.ChoiceLogic.DEFAULT, null, null));
			}else{
				Game.getCurrentGame().getActionQueue().addAction(new ActionDiscard());
			}
		}
	}

	private void trashCheckZoneCards(Game.GamePlayerRole rolePlayer){
		final ZoneCheck zoneCheck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getCheckZone();
		final int numToTrash = zoneCheck.getTotalCards();
		ActionTrash prevAction = null;

		for(int i = 0; i < numToTrash; i++){
			// Each trash action is linked to the previous one with its index and the total, so 3
			// cards give indices 0, 1 and 2 of 3; the first action gets a null predecessor.
			final ActionTrash action = new ActionTrash(zoneCheck.getZoneCardList().get(i).getCardIndex());
			action.setAtOnce(prevAction, i, numToTrash);

			prevAction = action;

			Game.getCurrentGame().getActionQueue().addAction(action);
		}
	}

	@Override
	void onEnd(){
		final Game.GamePlayerRole roleTurnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();

		// The turn player's check zone is handled before the opponent's.
		trashCheckZoneCards(roleTurnPlayer);
		trashCheckZoneCards(Game.GamePlayerRole.getOpponentRole(roleTurnPlayer));

		Log.printMessage("-----");
	}

	@Override
	public void onIdle(){
		Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceEnd());
	}
}
