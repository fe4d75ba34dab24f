/*
 * Marks SIGNI that can attack during the SIGNI attack phase with border icons and clears them when
 * the phase turns busy or ends. Each idle step rebuilds the marks: existing borders are stopped,
 * then each occupied SIGNI zone of the viewed player is tested against the card's CAN_ATTACK
 * check, the owner's player-level CAN_ATTACK check and the attack cost. If nothing is marked on
 * the local player's turn, the phase button lights and, when auto-skip is on and no own SIGNI is
 * already attacking, the phase advances. onStart only logs, so marks first appear at the first
 * idle step.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AttackPhaseSIGNI extends Phase{

	/**
	 * Borders for SIGNI zones that passed every check; rebuilt from empty on each idle step.
	 */
	private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

	public AttackPhaseSIGNI(GameConst.GamePhase id){
		super(id);
	}

	@Override
	void onStart(){
		Log.printMessage("start: atk/signi");
	}

	@Override
	void onEnd(){
		if(Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()){
			FX.run(this::hideAvailableAttackers);
		}
	}

	@Override
	public void onIdle(){
		resetAvailableAttackers();

		//Skip if found no possible attacks
		if(Game.getCurrentGame().getGameRules().isOwnTurn() && listAniBorder.isEmpty() && !Game.getCurrentGame().isNeutralPerspectiveGame()){
			UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);

			if(Settings.INSTANCE.shouldAutoSkipSIGNIAttackPhase()){
				// Skips only if no own SIGNI is in ATTACKING state, so a phase with an attack in
				// progress stays open.
				if(new TargetFilter(TargetFilter.TargetHint.GENERIC, null, null, Game.getCurrentGame().getPlayerRole()).own().SIGNI().withState(GameConst.CardStateFlag.ATTACKING).getValidTargetsCount(true) == 0){
					Game.getCurrentGame().getPlayerControl().onManualPhaseNext();
				}
			}
		}
	}

	@Override
	public void onBusy(){
		if(Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()){
			hideAvailableAttackers();
		}
	}


	private void resetAvailableAttackers(){
		if(!(Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame())){
			return;
		}

		hideAvailableAttackers();
		// Uses the local player's field, or the turn player's field in a neutral-perspective game.
		processPlayerField(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(!Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : Game.getCurrentGame().getGameRules().getTurnPlayer()));
	}

	private void processPlayerField(PlayerField field){
		for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()){
			final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

			if(FieldZone.isOccupied(zoneSIGNI)){
				final Card3D card3D = zoneSIGNI.getTopCard();

				// Both the card-level CAN_ATTACK check and the player-level CAN_ATTACK check for
				// the card's current owner must avoid BLOCK.
				if(
								card3D.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(card3D.getCardIndex()) != RuleCheck.RuleCheckState.BLOCK
						&&
										Game.getCurrentGame().getGameRules().getPlayerRuleChecks(card3D.getCardIndex().getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_ATTACK).check(card3D.getCardIndex().getIndexedInstance().getCurrentOwner(), card3D.getCardIndex()) != RuleCheck.RuleCheckState.BLOCK
				){
					// The COST_TO_ATTACK check result is read as an AbilityCost, and its source
					// cost list supplies the alternative cost lists for attacking.
					final List<AbilityCostList> dataCostListsAttack = ((AbilityCost)card3D.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(card3D.getCardIndex())).getSourceCostList().getSourceDataCostLists();

					//No attack cost, or at least one of the cost lists can be paid
					if(dataCostListsAttack.isEmpty() || dataCostListsAttack.stream().anyMatch(AbilityCostList::canBePaid)){
						// For example, with two cost lists where only the second can be paid,
						// anyMatch returns true and the zone is marked.
						final AnimationBorderIcon aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.GENERIC);
						aniBorder.play();

						listAniBorder.add(aniBorder);
					}
				}
			}
		}
	}

	/**
	 * Also clears the phase button highlight so only a fresh empty rebuild re-lights it.
	 */
	private void hideAvailableAttackers(){
		AnimationBorderIcon.stopAll(listAniBorder);
		listAniBorder.clear();

		UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
	}
}
