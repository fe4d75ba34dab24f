/*
 * Carries one ability from its effect bucket up to cost payment. dispatch first asks the bucket
 * owner's CAN_USE_ABILITY rule check. A refusal plays a negate flash and then aborts. If the costs
 * can be paid, a mandatory ability goes straight to cost selection, while an optional one first
 * queues a yes/no activation choice for its owner. Cost selection then picks a cost list, may play
 * a flash, and hands payment to a CostCallbackThread that carries the triggering event.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.callback.CostCallbackThread;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectNegate;
import open.batoru.ui.UI;

public class ActionEffectActivatePayCost extends ActionPayCost {

	/**
	 * Triggering event; it is not used here except to be passed into the CostCallbackThread when
	 * payment starts.
	 */
	private final GameEvent event;
	/**
	 * Looked up once from the effect processor at construction. Its owner selects the rule checks
	 * and who makes the choices, and abortAction marks it completed.
	 */
	private final EffectBucket sourceBucket;

	public ActionEffectActivatePayCost(Ability ability, GameEvent event) {
		// No cost list is given to the parent; the chosen list reaches the CostCallbackThread
		// later through dispatchPreparePay, or null if none was chosen.
		super(null);
		this.setSourceAbility(ability);
		this.event = event;
		this.sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor()
				.getSourceBucket(ability);
	}

	@Override
	protected void dispatch() {
		var playerRuleChecks = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(sourceBucket.getOwner());
		var rcCanUseAbility = playerRuleChecks.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY);
		var rcState = rcCanUseAbility.check(sourceBucket.getOwner(),
				getSourceAbility().getSourceCardIndex(), getSourceAbility());
		// On refusal, abort and completion both wait for the negate flash to finish, and the early
		// return keeps the cost branch from running at all.
		if (rcState != RuleCheck.RuleCheckState.OK) {
			AnimationFlashEffectNegate aniFlash = new AnimationFlashEffectNegate(getSourceAbility());
			aniFlash.setOnAnimationFinished(() -> {
				abortAction();
				setAsCompleted();
			});
			aniFlash.play();
			return;
		}

		// A CheckZoneAbility answers for itself. Every other ability is tested against its whole
		// set of cost lists.
		boolean canPayCost = getSourceAbility() instanceof CheckZoneAbility checkZoneAbility ?
				checkZoneAbility.canPayCost() :
				AbilityCostList.canPayDataCostLists(getSourceAbility().getCostLists());
		if (canPayCost) {
			if (EffectBucket.isAbilityMandatory(getSourceAbility()))
				dispatchChoiceCost();
			else dispatchChoiceActivate();
		} else {
			Log.printMessage("!pre cost: can't be paid");
			abortAction();
		}
		// Reached on both branches right after follow-up work is queued or started, so later steps
		// run from action and animation callbacks, not from this call.
		setAsCompleted();
	}

	/**
	 * Takes the effect off the sidebar and marks the bucket's effect completed in the effect
	 * processor. It is shared by the refused, unpayable and declined paths.
	 */
	private void abortAction() {
		UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar()
				.removeEffect(getSourceAbility());
		Game game = Game.getCurrentGame();
		game.getGameRules().getEffectProcessor().setEffectAsCompleted(sourceBucket);
	}

	private void dispatchChoiceActivate() {
		var aniBorder = new AnimationBorderIcon(
				getSourceAbility().getSourceCardIndex().getZoneByLocation(),
				TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();
		GameAction<Integer> action;
		// Only the choosing player gets the manual prompt; otherwise an ActionPlayerChoiceInteger
		// supplies the value.
		if (PlayerControl.isChoosingPlayer(sourceBucket.getOwner())) {
			ActionManualChoice manualAction = new ActionManualChoice(getSourceAbility());
			// The prompt's options are locked when the costs cannot be paid privately, even though
			// the public check in dispatch passed.
			if (!AbilityCostList.canPayDataCostListsPrivately(getSourceAbility().getCostLists()))
				manualAction.lockOptions();
			action = manualAction;
		} else {
			action = new ActionPlayerChoiceInteger();
		}
		action.setOnActionCompleted(() -> {
			aniBorder.stop();
			// A value of 1 means activate: the sidebar confirms the optional effect and cost
			// selection follows. Any other value aborts.
			if (action.getDataTable().get() == 1) {
				UI.getTabGame()
						.getFieldSceneOverlay()
						.getEffectsSidebar()
						.confirmNonMandatoryEffect(getSourceAbility());
				dispatchChoiceCost();
			} else abortAction();
		});
		action.treatAsMidEffAction();
		Game.getCurrentGame().getActionQueue().addAction(action);
	}

	private void dispatchChoiceCost() {
		// A choice is asked for only when there are at least two cost lists and the first has
		// data. For example, two lists whose first is empty fall to the else branch and use that
		// first list without asking.
		if (getSourceAbility().getCostLists().size() >= 2
				&& !getSourceAbility().getCostLists().getFirst().getDataArray().isEmpty()) {
			GameAction<Integer> action;
			if (PlayerControl.isChoosingPlayer(sourceBucket.getOwner()))
				action = new ActionManualChoiceCost(
						getSourceAbility().getCostLists(), true, true);
			else action = new ActionPlayerChoiceInteger();
			action.setOnActionCompleted(() -> {
				// On success, the returned value indexes the cost lists; for example, 1 selects
				// the second list. Otherwise payment starts with a null list.
				if (ActionPayCost.isCostActionSuccessful(action))
					dispatchPreAnimation(getSourceAbility().getCostLists()
							.get(action.getDataTable().get()));
				else dispatchPreparePay(null);
			});
			action.treatAsMidEffAction();
			Game.getCurrentGame().getActionQueue().addAction(action);

		} else {
			// With no cost lists at all, payment starts with null.
			if (!getSourceAbility().getCostLists().isEmpty()) {
				dispatchPreAnimation(getSourceAbility().getCostLists().getFirst());
			} else dispatchPreparePay(null);
		}

	}

	private void dispatchPreAnimation(AbilityCostList costList) {
		// The flash plays only for action, enter and check-zone abilities whose chosen list is
		// visually significant. In that case payment waits for the flash to end.
		if ((getSourceAbility() instanceof ActionAbility
				|| getSourceAbility() instanceof EnterAbility
				|| getSourceAbility() instanceof CheckZoneAbility) &&
				costList.isVisuallySignificant()) {
			AnimationFlashEffect aniFlash = new AnimationFlashEffect(getSourceAbility());
			aniFlash.setOnAnimationFinished(() -> dispatchPreparePay(costList));
			aniFlash.play();
		} else {
			dispatchPreparePay(costList);
		}
	}

	private void dispatchPreparePay(AbilityCostList costList) {
		// The action is registered with AbilityCost before the thread that performs the payment is
		// started.
		AbilityCost.setCallbackAction(this);
		startCallbackThread(new CostCallbackThread(this, costList, event));
	}

}
