/*
 * Banishes a card standing in a SIGNI location by moving it to the ENER zone of its original
 * owner. dispatch runs three rule checks and may wait for a running zone-numbers animation before
 * calling dispatchBanish. dispatchBanish builds the event array, logs it, tries active overrides,
 * fires the events, flags the card and plays the move animation. The action completes only when
 * that animation finishes. The applyActiveOverrideActions override adds a follow-up firing of the
 * first event for certain banish or move overrides.
 */
package open.batoru.core.gameplay.actions;

import java.util.List;

import javafx.animation.Animation;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventBanish;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationAdjustZoneNumbers;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.ui.UI;

/**
 * Banish the {@link CardIndex} corresponding card.
 */
public class ActionBanish extends TransientCardGameAction {

	/**
	 * Initializes the {@link ActionBanish} instance necessary data.
	 * 
	 * @param cardIndex the {@link CardIndex} to banish
	 */
	public ActionBanish(CardIndex cardIndex) { super(cardIndex); }
	
	@Override
	protected void dispatch() {
		// A null index or a card outside the SIGNI locations completes at once with nothing done.
		if (getCardIndex() != null && GameConst.CardLocation.isSIGNI(getCardIndex().getLocation())) {
			RuleCheck.RuleCheckState check = (RuleCheck.RuleCheckState) getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED).check(getCardIndex(), this);
			// A BLOCK from any check completes the action without moving the card. The
			// CAN_BE_AFFECTED check is consulted only when a source ability is set.
			if (check == RuleCheck.RuleCheckState.BLOCK ||
					getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(getCardIndex(), this, GameConst.CardLocation.ENER) == RuleCheck.RuleCheckState.BLOCK ||
					(getSourceAbility() != null && getCardIndex().getIndexedInstance().getRCRegistry()
					.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK)) {
				setAsCompleted();
				return;
			}

			// The deferred path is taken only with no source card, power at zero or below, and a
			// nonzero zone-numbers value. Any one of these three conditions being false banishes
			// right away.
			if (getSourceCardIndex() != null || getCardIndex().getIndexedInstance().getPower().getValue() > 0 ||
					((ZoneSIGNI) getCardIndex().getZoneByLocation()).getZoneNumbers().getValue() == 0) {
				dispatchBanish();
			} else {
				//Wait for the zone numbers animation to finish first
				AnimationAdjustZoneNumbers aniChange = ((ZoneSIGNI) getCardIndex().getZoneByLocation()).getZoneNumbers().getAnimation();
				if (aniChange != null && aniChange.getStatus() == Animation.Status.RUNNING) {
					// dispatchBanish is chained to the end of the running animation, so the card
					// leaves only after the numbers have finished changing.
					aniChange.setOnAnimationFinished(this::dispatchBanish);
				} else {
					dispatchBanish();
				}
			}
		} else {
			setAsCompleted();
		}
	}

	private void dispatchBanish() {
		//Work with abilities
		int miscEventsStartId = isNonOverridableAction() && getSourceOverrideResult() == null ? 0 : 1;
		GameEvent[] listEvents = new GameEvent[miscEventsStartId + 1];

		if (miscEventsStartId == 0) {
			listEvents[miscEventsStartId] = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.ENER);
		} else {
			listEvents[miscEventsStartId - 1] = new EventBanish(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost());
			listEvents[miscEventsStartId] = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.ENER);
		}

		//Log events
		setLogEvent(new LogEventMove((EventMove) listEvents[miscEventsStartId], TargetFilter.TargetHint.BANISH), getSourceCardIndex() == null);

		//Try to apply active overrides
		for (GameEvent event : listEvents) {
			// Each event is tied to this action's at-once group before the overrides see them.
			event.setAtOnce(this);
		}
		// If an override took over, the rest of the normal banish is skipped.
		if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), listEvents)) return;

		//Fire events
		if (!isNonOverridableAction() || getSourceOverrideResult() != null) {
			// This is the EventBanish, processed under the same condition that made
			// miscEventsStartId 1.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[0]);
		}
		// A temporary location rule for leaving the field can take over here, skipping the ENER
		// move below.
		if (ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) return;
		// The flag is added before the move event is processed.
		getCardIndex().getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
		addCardIndexData();
		Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[miscEventsStartId]);

		//Wait at once if necessary
		if (isLastAtOnce()) setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(
				() -> Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects()));

		//Animate/move card to ENER
		AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField()
				.getPlayerFieldByRole(CardIndex.getOriginalOwner(getCardIndex().getId())).getEnerZone());
		// Completion waits for the card to reach its original owner's ENER zone, not its current
		// owner's.
		aniMove.setOnAnimationFinished(this::setAsCompleted);
		aniMove.play();
	}

	@Override
	public boolean applyActiveOverrideActions(Game.GamePlayerRole roleOwner, GameEvent... listEvents) {
		// getSourceOverrideResult is read only after the base method reports that an override
		// applied.
		if (super.applyActiveOverrideActions(roleOwner, listEvents)) {
			List<OverrideAction> overrideActions = getSourceOverrideResult().getOverrideActions();
			if (overrideActions.stream().anyMatch(overrideAction -> {
				// && binds tighter than ||, so this reads: (BANISH, or a MOVE to a non-SIGNI
				// location) and PRESERVE_SOURCES set. For example, a MOVE to ENER carrying the
				// flag matches, while a MOVE into a SIGNI location never does.
				return (overrideAction.getActionEvent() == GameConst.GameEventId.BANISH || overrideAction.getActionEvent() == GameConst.GameEventId.MOVE &&
						!GameConst.CardLocation.isSIGNI(((EventMove) overrideAction.getSourceEvent()).getMoveLocation()))
						&& (overrideAction.getOverrideFlags() & OverrideActionList.OverrideFlag.PRESERVE_SOURCES) != 0;
			})) {
				// listEvents[0] is the EventBanish when two events were built, and the EventMove
				// otherwise.
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents[0]);
			}
			// Returns true whenever the base method applied an override, whether or not anything
			// matched.
			return true;
		}
		return false;
	}
}
