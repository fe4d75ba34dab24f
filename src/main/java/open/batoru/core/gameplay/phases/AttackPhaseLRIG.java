/*
 * Drives the LRIG attack phase by marking each LRIG that may attack with a border icon, and
 * removing those marks when the phase turns busy or ends. On each idle step the marks are rebuilt:
 * existing borders are stopped, then each LRIG of the viewed player is tested against its
 * CAN_ATTACK rule check and against whether its attack cost can be paid. The border list is the
 * state shared by rebuild and hide. An empty list after a rebuild means no attack is available,
 * which lights the phase button and may skip the phase. Marks are drawn only on the local player's
 * own turn or in a neutral-perspective game.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class AttackPhaseLRIG extends Phase{

	/**
	 * Borders currently shown, one per LRIG that passed both checks; hideAvailableAttackers stops
	 * and clears them before each rebuild so old marks never pile up.
	 */
	private final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();

	public AttackPhaseLRIG(GameConst.GamePhase id){
		super(id);
	}

	@Override
	void onStart(){
		Log.printMessage("start: atk/lrig");

		if(Game.getCurrentGame().getGameRules().isOwnTurn() || Game.getCurrentGame().isNeutralPerspectiveGame()){
			// Goes through FX.run here, while onIdle calls resetAvailableAttackers directly.
			FX.run(this::resetAvailableAttackers);
		}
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

		//Highlight the phase button if found no possible attacks, and skip the phase when auto-skip is enabled
		if(
				Game.getCurrentGame().getGameRules().isOwnTurn()
				&& listAniBorder.isEmpty()
				&& !Game.getCurrentGame().isNeutralPerspectiveGame()
		){
			UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(true);

			// Auto-skip never happens during the guard step, and the inner check also requires
			// that no own LRIG is already in ATTACKING state, so a phase with an attack under way
			// is not skipped.
			if(Settings.INSTANCE.shouldAutoSkipLRIGAttackPhase() && !Game.getCurrentGame().getGameRules().isGuardStep()){
				if(new TargetFilter(TargetFilter.TargetHint.GENERIC, null, null, Game.getCurrentGame().getPlayerRole()).own().anyLRIG().withState(GameConst.CardStateFlag.ATTACKING).getValidTargetsCount(true) == 0){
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
		// In a neutral-perspective game the turn player's LRIGs are checked instead of the local
		// player's.
		processPlayerField(!Game.getCurrentGame().isNeutralPerspectiveGame() ? Game.getCurrentGame().getPlayerRole() : Game.getCurrentGame().getGameRules().getTurnPlayer());
	}

	private void processPlayerField(Game.GamePlayerRole rolePlayer){
		final DataTable<CardIndex> data = CardAbilities.getLRIGs(rolePlayer);

		for(int i = 0; i < data.size(); ++i){
			final CardIndex cardIndex = data.get(i);

			// An LRIG qualifies when its CAN_ATTACK check does not return BLOCK and the result of
			// its COST_TO_ATTACK check, read as an AbilityCost, has data cost lists that
			// canPayDataCostLists accepts.
			if(
						cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ATTACK).check(cardIndex) != RuleCheck.RuleCheckState.BLOCK
					&&
						AbilityCostList.canPayDataCostLists(((AbilityCost)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).getSourceCostList().getSourceDataCostLists())
			){
				final AnimationBorderIcon aniBorder = new AnimationBorderIcon(cardIndex.getZoneByLocation(), TargetFilter.TargetHint.GENERIC);
				aniBorder.play();

				listAniBorder.add(aniBorder);
			}
		}
	}

	/**
	 * Also drops the phase button highlight, so onIdle only re-lights it when the fresh rebuild
	 * finds nothing.
	 */
	private void hideAvailableAttackers(){
		AnimationBorderIcon.stopAll(listAniBorder);
		listAniBorder.clear();

		UI.getTabGame().getFieldSceneOverlay().getGameControls().setPhaseButtonHighlight(false);
	}
}
