package open.batoru.core.gameplay.callback;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.EffectProcessing;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionManualChoiceEventSource;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.events.EventActivateAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectNegate;
import open.batoru.game.overlay.log.events.LogEvent;
import open.batoru.game.overlay.log.events.LogEventEffectResolve;
import open.batoru.ui.UI;

/**
 * Resolves one activated ability on its own thread. It re-checks spells, opens a Cut-In window
 * when allowed, then resolves the effect and marks its bucket completed.
 */
public class EffectCallbackThread extends CallbackThread
{
	private final ActionEffectActivateResolve sourceAction;
	private final Ability sourceAbility;
	private EffectBucket sourceBucket;
	private LogEvent logEventEffectResolution;
	
	public EffectCallbackThread(ActionEffectActivateResolve sourceAction)
	{
		super(sourceAction);
		this.sourceAction = sourceAction;
		this.sourceAbility = sourceAction.getSourceAbility();
	}

	@Override
	public void run()
	{
		// This is set before the checks below, and set again in resolveEffect with the event
		// actually chosen.
		EffectBucket.setCurrentResolvingAbilityAndEvent(this.sourceAbility, this.sourceAction.getSourceEvent());
		
		this.sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(this.sourceAbility);
		//Check for legality to use CardIndexes (mainly spells)
		if(this.sourceAbility instanceof SpellAbility
				&& (this.sourceAbility.getConditionState(this.sourceAbility.getSourceCardIndex()) == AbilityCondition.ConditionState.BAD
				|| Game.getCurrentGame().getGameRules().getPlayerRuleChecks(this.sourceBucket.getOwner())
						.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL)
						.check(this.sourceBucket.getOwner(), this.sourceAbility.getSourceCardIndex())
						== RuleCheck.RuleCheckState.BLOCK))
		{// Spells have Start-Up Icons as well as Sorcery-Speed that need to be re-checked before resolution start
			//Mark this ability as cancelled: This will cause effect to be cancelled too
			this.sourceAbility.cancel();
			// A cancelled spell still goes through resolveEffect, so it is logged, shown as
			// negated and its bucket completed. The return skips the Cut-In window.
			this.sourceBucket.resetReorderLock();
			resolveEffect();
			return;
		}
		
		if(this.sourceAbility instanceof CheckZoneAbility)
			((CheckZoneAbility)this.sourceAbility).onActivatedPreTarget();

		//If we're the first gain a CutInResponse here
		EffectProcessing effectProc = Game.getCurrentGame().getGameRules().getEffectProcessor();
		// Only one Cut-In window is open at a time. It opens only if none is pending, the ability
		// allows Cut-In, and the processor is not ending Cut-Ins early.
		if(effectProc.getCutInResponse() == null
				&& EffectCallbackThread.canBeCutIn(this.sourceAbility)
				&& !effectProc.checkShouldEndCutInResponsePrematurely())
		{
			CutInResponse cutInResponse = new CutInResponse(this.sourceAbility);
			effectProc.setCutInResponse(cutInResponse);
			
			Platform.runLater(() -> {
				UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectAsWaitingCutInResponse(this.sourceAbility, true);
				UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase()
				.setDisable(Game.getCurrentGame().getPlayerRole() == this.sourceBucket.getOwner());
				GameField.setHighlightDefaultPlayer(Game.GamePlayerRole.getOpponentRole(this.sourceBucket.getOwner()));
				
			});
			
			effectProc.setAsIdle(true);// Give back the user ability to change our resolution under these circumstances if they do anything else (not pass)
			Log.printMessage(">>>CUT-IN: "+this.sourceAbility.getSourceCardIndex().getCardReference().getName());
			cutInResponse.waitForResponse(this);
			Log.printMessage(">>>END CUT-IN: "+this.sourceAbility.getSourceCardIndex().getCardReference().getName());
			effectProc.setAsIdle(false);// Take back control over other actions from the user.
			// This is cleared so the next ability can open its own window.
			effectProc.setCutInResponse(null);
			
			//Are we still resolving? (CutInResponse could have gotten cancelled via a response)
			if(cutInResponse.hasBeenResponded() && !this.sourceAbility.isCancelled())
			{
				Platform.runLater(() -> playFlashEffectAnimation(false));
				// This blocks until the flash animation calls resume("ani").
				pause("ani");
			}				
			
			Platform.runLater(() -> {
				UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectAsWaitingCutInResponse(this.sourceAbility, false);
				UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonNextPhase()
				.setDisable(Game.getCurrentGame().getPlayerRole() != this.sourceBucket.getOwner());
				GameField.setHighlightDefaultPlayer(null);
			});
		}
		
//Resolve		
		//Let the player re-order their effects starting from here (the current bucket must have no more events to resolve)
		this.sourceBucket.resetReorderLock();
		
		resolveEffect();
	}
	
	private void resolveEffect()
	{
		//For automatic abilities with event source repetitions limiting their use, we need the to re-use a previously used event
		GameEvent sourceEvent = this.sourceAction.getSourceEvent();
		if(this.sourceAbility instanceof AutoAbility)
		{
			AutoAbility autoAbility = ((AutoAbility)this.sourceAbility);
			if(autoAbility.getEventAccumulator() != null)
			{
				if(autoAbility.isUseLimited())
				{// Not the most performant implementation for this, but suitable for the infrequent occurrences when card indexes are being duplicated as a result of trigger costs with event-source repetitions
					DataTable<CardIndex> data = autoAbility.getEventAccumulator().getData(sourceEvent);
					// A prompt is shown only when there are more event sources than uses. For
					// example, a limit of 1 with 2 sources asks the player; 1 source uses the
					// action's own event.
					if(data.size() > autoAbility.getUseLimit())
					{// We have more event source repetitions than amount of uses for this ability, we need player input
						// TODO: If the player wants/needs the ability to have a chance of getting cancelled, this form of asking should happen as an additional thread before this one has started
						//       If we're the first bucket, offer cancellation.
						GameAction<CardIndex> action = null;
						if(PlayerControl.isChoosingPlayer(this.sourceAbility.getAbilityOwner()))
						{
							action = new ActionManualChoiceEventSource(data);
						}
						else
						{
							action = new ActionPlayerChoiceCard();
							action.setSourceCardIndex(this.sourceAbility.getSourceCardIndex());
						}
						action.treatAsMidEffAction();
						action.setCallbackAction(CardAbilities.getEffectCallbackAction());
						Game.getCurrentGame().getActionQueue().addAction(action);
						final CardIndex caller = action.getDataTable().get();
						// Callers are matched by reference. With no match, the original event is
						// kept.
						sourceEvent = autoAbility.getEventAccumulator().getEvents(data).stream().filter(event -> event.getCallerCardIndex() == caller).findFirst().orElse(sourceEvent);
					}
				}
			}
		}
				
//Main Effect Resolution	
		EffectBucket.setCurrentResolvingAbilityAndEvent(this.sourceAbility, sourceEvent);
		EffectBucket.setLastAbilityAndEvent(this.sourceAbility, sourceEvent);
		
		// Confirm to the player we're resolving (this piece of logging should go before other eventual logging resulting from the actual effect execution)
		EventActivateAbility event = new EventActivateAbility(this.sourceAbility);
		this.logEventEffectResolution = new LogEventEffectResolve(event);
		Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(this.logEventEffectResolution));

		//Check if an override blocks us from resolving in 'this' ability
		if(!this.sourceAbility.isCancelled())
		{
			// Overrides are looked up for the opponent of the bucket's owner.
			OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(Game.GamePlayerRole.getOpponentRole(this.sourceBucket.getOwner()), this.sourceAction, event);
			if(!overrideResult.isEmpty())
			{
				this.sourceAction.setSourceOverrideResult(overrideResult);
				if(overrideResult.execThreadedActionOverride(CardAbilities.getEffectCallbackAction()))
					this.sourceAbility.cancel();
			}
		}
		
		// Resolve effect of activated ability
		if(!this.sourceAbility.isCancelled())
		{
			// sourceEvent must be non-null here.
			this.sourceAbility.resolveEffect(sourceEvent.getCallerCardIndex());

			// The second resolution gets its own log entry. The flag is removed afterwards, so it
			// applies to one activation only.
			if((this.sourceAbility.getFlags().getValue() 
					& Ability.AbilityFlag.RESOLVE_TWICE) != 0)
			{// Special mode allowing to resolve an ability twice and introduce possible side effects based on the proxy data within
				this.logEventEffectResolution = new LogEventEffectResolve(event);
				Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(this.logEventEffectResolution));
				
				this.sourceAbility.resolveEffect(sourceEvent.getCallerCardIndex());
				
				this.sourceAbility.getFlags().removeValue(Ability.AbilityFlag.RESOLVE_TWICE);
			}
		}
		else
		{
			// The cancel flag is cleared so the cancellation affects only this resolution.
			this.sourceAbility.getFlags().removeValue(Ability.AbilityFlag.CANCELLED);
			Platform.runLater(() -> {
				if(this.logEventEffectResolution != null)
					this.logEventEffectResolution.disable();
				playFlashEffectAnimation(true);
			});
			// This waits for the negate animation before completing the bucket.
			pause("ani");
		}
		this.sourceAbility.setLastEffectCallbackAction(null);
		Game.getCurrentGame().getGameLog().addRecord(event);
		
		EffectBucket.setCurrentResolvingAbilityAndEvent(null, null);
		Game.getCurrentGame().getGameData().clearTempCardsWithOverriddenLocations();
		
		Platform.runLater(() -> {
			if(this.sourceAction.hasChangedHighlightOwner())
				GameField.setHighlightDefaultPlayer(null);
			
			UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().removeEffect(this.sourceAbility);
		});
		
		// This *must* be done before the EffectProcessing finishes resolving and possibly starts processing other Cut Ins
		Game.getCurrentGame().getGameRules().getEffectProcessor().setEffectAsCompleted(this.sourceBucket);// This EffectBucket is enough to identify the EffectSource
		this.sourceAbility.onAbilityEnd();
		
		// The opponent might have responded to another CutIn item after this ability started resolving
		CutInResponse currentCutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
		// A Cut-In window opened for another bucket while this one resolved is marked responded,
		// and the processor is set idle again.
		if(currentCutInResponse != null && currentCutInResponse.getSourceEffectBucket() != this.sourceBucket)
		{
			currentCutInResponse.setHasBeenResponded();
			Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(true);
		}
	}
	
	private void playFlashEffectAnimation(boolean isNegated)
	{
		AnimationFlashEffect aniFlash;
		if(!isNegated)
			aniFlash = new AnimationFlashEffect(this.sourceAbility);
		else
			aniFlash = new AnimationFlashEffectNegate(this.sourceAbility);
		// The key must match the pause("ani") calls.
		aniFlash.setOnAnimationFinished(() -> resume("ani"));
		aniFlash.play();

	}

	public EffectBucket getSourceBucket()
	{
		return this.sourceBucket;
	}
	
	/**
	 * Spells can always be Cut-In. Piece abilities can only when their card has an LRIG team other
	 * than DREAM_TEAM. Any other ability never can.
	 */
	private static boolean canBeCutIn(Ability sourceAbility)
	{
		if(sourceAbility instanceof SpellAbility)
		{
			return true;
		}
		else if(sourceAbility instanceof PieceAbility
				&& sourceAbility.getSourceCardIndex().getCardReference().getLRIGTeam() != null
				&& sourceAbility.getSourceCardIndex().getCardReference().getLRIGTeam()
						!= CardConst.CardLRIGTeam.DREAM_TEAM)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
