package open.batoru.core.gameplay.callback;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualChoiceCost;
import open.batoru.core.gameplay.actions.ActionManualChoiceMode;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceMode;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ModalChoiceSupport;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.overlay.effects.OverlayEffectsSidebar;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Runs the interactive part of paying an ability's activation cost on a callback thread. Each
 * choice action is queued, and its result is read right after queuing, so the prompts appear in
 * the order of the calls.
 */
public class CostCallbackThread extends CallbackThread
{
	private final AbilityCostList costList;
	private final GameEvent sourceEvent;
	
	public CostCallbackThread(ActionPayCost sourceAction, AbilityCostList costList, GameEvent sourceEvent)
	{
		super(sourceAction);
		this.costList = costList;
		this.sourceEvent = sourceEvent;
	}

	@Override
	public void run()
	{
		Ability ability = getSourceAction().getSourceAbility();
		// Handle all interactive costs related to modes and additional/reduction costs ahead of time BEFORE actually paying things (costList.payAll())
		// Doing this prevents situations where the player might need to pay various non-reversible costs only to be interactively asked
		// in the middle to give up for higher mode costs for abilities with multiple effects
		if(this.sourceEvent != null && ability instanceof CheckZoneAbility)
		{// Events to Resolve can be null when using this class for the purpose of Chase abilities
			CheckZoneAbility checkZoneAbility = (CheckZoneAbility)ability;
			payReductionCost(checkZoneAbility);
			payBetCost(checkZoneAbility);
			payAdditionalCost(checkZoneAbility);
			if(ability instanceof ARTSAbility)
				payEncoreCost((ARTSAbility)ability);
			chooseEffectModes(checkZoneAbility);
		}
		// A null or empty costList pays nothing here, but the resolution below is still queued
		// when there is a source event.
		if(this.costList != null && !this.costList.getDataArray().isEmpty())
			this.costList.payAll();
		// Cleared after this cost pass so the static callback action does not stay pointed at this
		// thread.
		AbilityCost.setCallbackAction(null);
		
		// With a null sourceEvent (Chase), nothing is queued here; the set-aside event is resolved
		// elsewhere.
		if(this.sourceEvent != null)
		{// Chase abilities (used during premature termination of prior Cut-In Effects) might have already set aside a sourceEvent to resolve later
			ability.setLastCostCallbackAction(null);
			// This will add an ActionEffectActivateResolve to resolve the ability AFTER the activation cost has been paid
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectActivateResolve(ability, this.sourceEvent));
		}
		
		// The paying state is reset before the halted callback resumes, so the resumed action
		// never sees a payment still in progress.
		ActionPayCost.resetIsPayingCostsState();
		getSourceAction().resumeHaltedCallback();
	}
	
	private void payReductionCost(CheckZoneAbility ability)
	{
		AbilityCostList reductionPayCostList = ability.getReductionPayCostList();
		if(reductionPayCostList == null)
			// This ability has no reduction pay cost, do nothing
			return;
		
		boolean mustPayReductionCost;
		// A minimum count of 0 makes the reduction optional. Any other value pays it without
		// asking.
		if(ability.getReductionForcedPaymentMinCount() == 0)
		{// Ability doesn't necessarily force payment, give option to player to pay or not pay
			GameAction<Integer> action = null;
			if(PlayerControl.isChoosingPlayer(ability.getAbilityOwner()))
			{
				ActionManualChoice manualAction = new ActionManualChoice(ability,
						LanguageParser.getString(!ability.isBetReductionCost() ? "UI_GAME_WINDOW_PAY_TITLE_REDUCTION" : "UI_GAME_WINDOW_PAY_TITLE_BET"));
				//Display the option to pay, but lock it if it can't meet the pay condition, so they can know they can't pay unless they give up on reductions from other sources
				if(!reductionPayCostList.canBePaid())
					manualAction.lockOptions();
				action = manualAction;
			}
			else
				action = new ActionPlayerChoiceInteger();
			action.treatAsMidEffAction();
			action.setCallbackAction(getSourceAction());
			Game.getCurrentGame().getActionQueue().addAction(action);
			// The answer 1 means pay. Any other value skips the reduction.
			mustPayReductionCost = ((int)action.getDataTable().get()) == 1;
		}
		else
			// Ability forces payment of mandatory cost reduction, so that the player can access cost reductions from other sources in case the reduction payable mandatory cost alone is not enough to enable play
			mustPayReductionCost = true;
		
		if(mustPayReductionCost)
		{
			// This is captured before paying, so the recollect update is sent only when this
			// payment is what fulfilled it.
			boolean hadUnfulfilledRecollect = ability.hasRecollect() && !ability.isRecollectFulfilled();
			OverlayEffectsSidebar effectsSidebar = UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar(); 
			Platform.runLater(() -> effectsSidebar.setEffectChosenOption(ability, ability.getAbilityOwner(),
												LanguageParser.getString(!ability.isBetReductionCost() ? "UI_GAME_SIDEBAR_CHOICE_COST_REDUCTION" : "UI_GAME_SIDEBAR_CHOICE_COST_BET")));
			// Assumes there's only one cost in this list
			reductionPayCostList.payAll();
			if(ability.isBetReductionCost())
				ability.setHasUsedBet();
			if(hadUnfulfilledRecollect && ability.isRecollectFulfilled())// This is in case we're paying sacrifice costs and setting the card index as resolved somewhere before
				Platform.runLater(() -> effectsSidebar.setEffectRecollect(ability));
			
			// Only the first cost of the list is counted.
			int numPaid = reductionPayCostList.getDataArray().getFirst().getPaidNumWithResult();
			if(numPaid > 0)
			{// We can ignore this calculation if nothing was actually paid
				// In REDUCE mode the string is repeated once per paid unit: 3 paid gives three
				// copies. Other modes use it once, whatever was paid.
				String reducedEnerCostString = ability.getReductionEnerCostString().repeat(ability.getReductionCostModifierMode() == CostModifier.ModifierMode.REDUCE ? numPaid : 1);
				// The supplier builds a new EnerCost every time it is called.
				CostModifier costModifier = new CostModifier(() -> new EnerCost(reducedEnerCostString), ability.getReductionCostModifierMode());
				ability.setReductionCostModifier(costModifier);
			}
		}
	}
	
	private void payAdditionalCost(CheckZoneAbility ability)
	{
		if(ability.getAdditionalCostLists().isEmpty())
			return;
		
		GameAction<Integer> action = null;
		List<AbilityCostList> dataCostListsPayable = new ArrayList<>();
		for(AbilityCostList costListAdditional : ability.getAdditionalCostLists())
		{// Check to see if all other costs can be paid together with this additional cost before giving it as the option to the user
			AbilityCost costAdditional = costListAdditional.getDataArray().getFirst();
			this.costList.getDataArray().add(costAdditional);
			boolean canBePaidCombined = this.costList.canBePaid();
			this.costList.getDataArray().remove(costAdditional);// Remove even if we're not paying it during this trigger, as we might have to wait for another trigger
			if(!canBePaidCombined)
				continue;
			// If it can be paid, then add it to the list of additional costs that can be paid
			dataCostListsPayable.add(costListAdditional);
		}
		
		if(dataCostListsPayable.isEmpty())
			// Don't bother presenting these options if there aren't any additional costs that can actually be paid
			return;
		
		if(PlayerControl.isChoosingPlayer(ability.getAbilityOwner()))
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ADDITIONAL"));
		else
			action = new ActionPlayerChoiceInteger();
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		// 1 means the player wants to pay an additional cost.
		if(((int)action.getDataTable().get()) == 1)
		{
			AbilityCostList costListChosen;
			// With a single payable option, no second prompt is shown.
			if(dataCostListsPayable.size() == 1)
				costListChosen = dataCostListsPayable.getFirst();
			else
			{
				if(PlayerControl.isChoosingPlayer(ability.getAbilityOwner()))
				{
					action = new ActionManualChoiceCost(dataCostListsPayable, true, false);
				}
				else
				{
					action = new ActionPlayerChoiceInteger();
				}
				action.treatAsMidEffAction();
				action.setCallbackAction(getSourceAction());
				Game.getCurrentGame().getActionQueue().addAction(action);
				// If the selection fails, nothing is paid and the additional-cost flag stays
				// unset.
				if(!ActionPayCost.isCostActionSuccessful(action))
					return;
				// The result is an index into dataCostListsPayable.
				costListChosen = dataCostListsPayable.get((int)action.getDataTable().get());
			}
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability, ability.getAbilityOwner(),
																	LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ADDITIONAL")));
			costListChosen.payAll();
			ability.setHasPaidAdditionalCost();
		}
	}
	
	private void payBetCost(CheckZoneAbility ability)
	{
		// A bet that serves as the reduction cost was already offered in payReductionCost.
		if(ability.isBetReductionCost() || ability.getBetCostLists().isEmpty())
			return;
		
		// When the owner is blocked from using Bet, no prompt is shown.
		if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(ability.getAbilityOwner())
				.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_BET).check(ability.getAbilityOwner())
				== RuleCheck.RuleCheckState.BLOCK)
			return;
		
		// Only the first bet list is offered, and only if it can be paid on its own.
		AbilityCostList costListBet = ability.getBetCostLists().getFirst();
		if(!costListBet.canBePaid())
			return;
		
		GameAction<Integer> action = null;
		if(PlayerControl.isChoosingPlayer(ability.getAbilityOwner()))
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_BET"));
		else
			action = new ActionPlayerChoiceInteger();
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		if(((int)action.getDataTable().get()) == 1)
		{
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability, ability.getAbilityOwner(),
																	LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_BET")));
			costListBet.payAll();
			ability.setHasUsedBet();
			// Paying the bet can change the ability's cost, so it is recomputed at once.
			ability.updateDynamicCost();
		}
	}
	
	private void payEncoreCost(ARTSAbility ability)
	{
		if(ability.getEncoreCostLists() == null || ability.getEncoreCostLists().isEmpty())
			return;
		
		if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(ability.getAbilityOwner())
				.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ENCORE).check(ability.getAbilityOwner())
				== RuleCheck.RuleCheckState.BLOCK)
			return;
		
		// Only the first encore list is offered, and only if it can be paid.
		AbilityCostList costListEncore = ability.getEncoreCostLists().getFirst();
		if(!costListEncore.canBePaid())
			return;
		
		GameAction<Integer> action = null;
		if(PlayerControl.isChoosingPlayer(ability.getAbilityOwner()))
			action = new ActionManualChoice(ability, LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE_ENCORE"));
		else
			action = new ActionPlayerChoiceInteger();
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		Game.getCurrentGame().getActionQueue().addAction(action);
		
		if(((int) action.getDataTable().get() ) == 1)
		{
			Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(ability, ability.getAbilityOwner(),
					LanguageParser.getString("UI_GAME_SIDEBAR_CHOICE_COST_ENCORE")));
			costListEncore.payAll();
			ability.setHasUsedEncore();
		}
	}
	
	private void chooseEffectModes(CheckZoneAbility ability)
	{
		ModalChoiceSupport modalChoiceSupport = ability.getModalChoiceSupport();
		if(modalChoiceSupport == null)
			return;

		// Reset default target filtering source card index just in case it was left in an unknown state
		TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);
		
		modalChoiceSupport.callOnModesChosenPre();
		GameAction<Integer> action = null;
		boolean isChoosingPlayer = PlayerControl.isChoosingPlayer(ability.getAbilityOwner());
		if(isChoosingPlayer)
		{
			// Only the manual chooser receives costList.
			action = new ActionManualChoiceMode(modalChoiceSupport, this.costList);
		}
		else
		{
			action = new ActionPlayerChoiceMode(modalChoiceSupport);
		}
		action.treatAsMidEffAction();
		action.setCallbackAction(getSourceAction());
		Game.getCurrentGame().getActionQueue().addAction(action);
		// modes is a bit mask. A mask of 5 (binary 101) has 2 bits set, so the cost is for 2
		// modes.
		int modes = action.getDataTable().get();
		modalChoiceSupport.setChosenModes(modes);
		// For a local manual choice without a fake receiver, the modal cost is not updated here.
		if(!isChoosingPlayer || Game.getCurrentGame().getFakeReceiver() != null)
		{// Make sure we pay the cost for the correct number of modes chosen
			modalChoiceSupport.updateModalChoiceCost(Integer.bitCount(modes));
		}
		
		Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenModes(ability, ability.getAbilityOwner(),
																				modalChoiceSupport.getChosenModes(),
																				modalChoiceSupport.getModalChoiceRepeatTracker()));
	}
}
