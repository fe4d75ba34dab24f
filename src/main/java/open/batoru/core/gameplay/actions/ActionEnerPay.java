/*
 * Pays Ener by moving the given cards to trash and animating the payment. The paid entries come
 * from the constructor or from a packet of card/colour pairs. One tracker counts the pay
 * animation, each paid card's move and each Ener substitute's removal. When all of them finish,
 * the list is cleared, constant abilities are updated and the action completes. The data table and
 * the source cost receive every paid entry after the pay animation.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.data.CardConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveZoneDrop;
import open.batoru.game.animations.AnimationCardPayEner;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventPayEner;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * General action to pay Ener, DOES NOT perform Ener payment checks
 */
public class ActionEnerPay extends GameAction<ActionEnerPay.PaidEnerData> {
	/**
	 * The list given to the constructor is held by reference and is cleared in place when the
	 * action finishes.
	 */
	private List<PaidEnerData> paidEnerData;

	public ActionEnerPay(List<PaidEnerData> paidEnerData) {
		this.paidEnerData = paidEnerData;
	}

	public ActionEnerPay() {
		//Blank
	}

	@Override
	protected void dispatch() {
		if(paidEnerData == null && !isDataReceived()) {
			requestData();
		}
		else if(paidEnerData == null || paidEnerData.isEmpty()) {
			setAsCompleted();
		}
		else {
			// Requires a source cost, since the payer's field is taken from its payer role.
			PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getSourceCost().getPayerRole());
			// Every substitute in the payer's Ener zone is collected, and all of them are removed
			// once the payment animation ends.
			List<Card3DSubstitute> listEnerSubstitutes = field.getEnerZone().getZoneCardList().stream().filter(Card3DSubstitute.class::isInstance).map(Card3DSubstitute.class::cast).toList();

			//The action completes only after the payment animation and every card or ener substitute move animation have finished
			AnimationTracker tracker = new AnimationTracker(1 + paidEnerData.size() + listEnerSubstitutes.size());
			tracker.setOnTrackerAllFinished(() -> {
				// Clearing happens only after every tracked animation has ended, because the log
				// entry and the move loop read the list first.
				paidEnerData.clear();
				Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
				setAsCompleted();
			});

			AnimationCardPayEner aniPay = new AnimationCardPayEner(paidEnerData, listEnerSubstitutes);
			aniPay.setAnimationTracker(tracker);
			aniPay.setOnAnimationFinished(() -> {
				UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventPayEner(getSourceCardIndex(), getSourceAbility(), getSourceCost(), paidEnerData));
				TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

				for(PaidEnerData enerData : paidEnerData) {
					getDataTable().add(enerData);
					if(getSourceCost() != null) {
						getSourceCost().addPaidData(enerData);
					}

					Card3D card3D = enerData.cardIndexSnapshot().getSourceCardIndex().getSourceCard3D();
					// The Ener tint layer is stripped before the card moves to trash.
					card3D.getCardMeshFace().removeTextureLayer("ener_tint");

					CardIndex cardIndex = card3D.getCardIndex();
					// A child action reads the override result of its parent action.
					OverrideResult overrideResult = (!isChildAction()) ? getSourceOverrideResult() : getParentAction().getSourceOverrideResult();

					//The card gets an overridden location unless the current override action has flag 8 set
					if((overrideResult != null) && ((overrideResult.getCurrentOverrideAction().getOverrideFlags() & OverrideActionList.OverrideFlag.PRE_OVERRIDE) == 0)) {
						cardIndex.updateOverrideLocation();
						Game.getCurrentGame().getGameData().addTempCardWithOverriddenLocation(cardIndex);
					}

					TrackableAnimation aniMove;

					// A card paid from the Ener zone always drops into the main-deck trash. Any
					// other card goes to the main or LRIG trash according to its deck type.
					if(cardIndex.getLocation() == GameConst.CardLocation.ENER) {
						aniMove = new AnimationCardMoveZoneDrop(card3D, field.getTrashZone(Deck.DeckType.MAIN));
					}
					else {
						aniMove = new AnimationCardMove(card3D, field.getTrashZone(Card3D.isMainDeckCard(card3D) ? Deck.DeckType.MAIN : Deck.DeckType.LRIG));
					}

					aniMove.setAnimationTracker(tracker);
					seqAni.getAnimationList().add(aniMove);
				}

				for(Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
					AnimationCardMoveRemoveEnerSubstitute aniMove = new AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute, field.getEnerZone());
					aniMove.setAnimationTracker(tracker);
					seqAni.getAnimationList().add(aniMove);
				}
				// The moves play one after another; completion still waits on the tracker, not on
				// this transition.
				seqAni.play();
			});
			aniPay.play();
		}
	}

	@Override
	protected void onDataReceived(PacketParser pp) {
		// On the "0" reply paidEnerData stays null, so the next dispatch takes the empty branch
		// and completes.
		if(pp.getDataArgument(1).equals(String.valueOf(0))) {
			//No ener was paid
		}
		else {
			paidEnerData = new ArrayList<>();

			// Arguments come in pairs: card packet data, then a colour whose first character is
			// its short label.
			for(int i = 1; i < pp.getDataArgsNum(); i += 2) {
				Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
				// Parsing stops at the first unknown card and keeps the pairs read so far.
				if(card3D.isEmpty()) {
					return;
				}
				CardConst.CardColor cardColor = CardConst.CardColor.getColorByShortLabel(pp.getDataArgument(i+1).charAt(0));
				paidEnerData.add(new PaidEnerData(new CardIndexSnapshot(card3D.get().getCardIndex()), cardColor));
			}
		}
	}

	//TODO move to Ability Cost
	public record PaidEnerData(CardIndexSnapshot cardIndexSnapshot, CardConst.CardColor cardColor) implements AbilityCost.Payable {}
}
