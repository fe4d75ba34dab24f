/*
 * Moves one card into its current owner's Ener zone. The card comes from the constructor or,
 * failing that, from a requested packet. If the card may be moved, the action builds a move event
 * and, unless silent, an Ener-charge event, and marks them as one at-once group. It then gives
 * override hooks a chance to intercept, processes triggered abilities and animates the card. The
 * action completes when the animation finishes; a blocked move completes with a null data entry.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventEnerCharge;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionEnerCharge extends TransientCardGameAction {
	private final boolean isSilent;

	/**
	 * Constructing with a card index always makes the charge silent, so only the move event is
	 * raised.
	 */
	public ActionEnerCharge(CardIndex cardIndex) {
		super(cardIndex);
		isSilent = true;
	}

	public ActionEnerCharge() {
		this(false);
	}

	public ActionEnerCharge(boolean isSilent) {
		this.isSilent = isSilent;
	}

	@Override
	protected void dispatch() {
		// Data is requested only when no usable card instance is known yet.
		if(!isDataReceived() && (getCardIndex() == null || getCardIndex().getIndexedInstance() == null)) {
			requestData();
		}
		else if((getCardIndex() != null) && ((getCardIndex().getIndexedInstance() == null) || (getSourceAbility() == null) || (getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK) && (getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(getCardIndex(), this, GameConst.CardLocation.ENER) != RuleCheck.RuleCheckState.BLOCK))) {
			GameEvent[] listEvents = new GameEvent[isSilent ? 1 : 2];
			listEvents[0] = new EventMove(getCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.ENER);
			if(!isSilent) {
				listEvents[1] = new EventEnerCharge(getCardIndex(), getSourceCardIndex(), getSourceAbility());
			}

			setLogEvent(new LogEventMove((EventMove) listEvents[0], AbilityConst.ActionHint.ENER));
			for(GameEvent event : listEvents) {
				event.setAtOnce(this);
			}

			// When either override hook reports true, dispatch returns before recording data,
			// processing abilities or animating.
			if(applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), listEvents)) {
				return;
			}
			if(ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)) {
				return;
			}

			addCardIndexData();

			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);

			//If this is the last action at once, resolve the waiting effects once rule processing has finished
			if(isLastAtOnce()) {
				// The callbacks nest: the completion hook registers a rule-processing hook, so
				// waiting effects resolve only after the animation has completed and rule
				// processing has then finished.
				setOnActionCompleted(() -> Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
					Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
				}));
			}

			AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(), UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getEnerZone());
			aniMove.setOnAnimationFinished(this::setAsCompleted);
			aniMove.play();
		}
		else {
			// The null entry marks that no card was charged.
			getDataTable().add(null);
			setAsCompleted();
		}
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// If the packet's card lookup finds nothing, the card index keeps its previous value.
		CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
	}
}
