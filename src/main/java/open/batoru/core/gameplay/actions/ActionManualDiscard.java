/*
 * Asks the local player to discard cards from the hand on the bottom player field, within pick
 * bounds, an optional target filter and an optional condition, and sends the picks to the server.
 * dispatch ends at once with a null result when nothing can be done. Otherwise it highlights only
 * cards that pass the filter and both move-to-trash rule checks, and clamps minPicks to how many
 * there are. Confirming sends "SELC" with the picked ids joined by "|", or "0" when none; on reply
 * the picks are stored and a child ActionDiscard does the move. Unless a fake receiver exists, the
 * window is skipped when blocks leave nothing to pick or a cost's minimum equals the hand size;
 * the eligible cards are then picked and confirmed automatically.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualDiscard extends GameAction<CardIndex> {
	private final TargetFilter filter;
	private final ConditionHandler<CardIndex> condition;
	/**
	 * Not final, because dispatch clamps it to the hand size and to the number of eligible cards.
	 */
	private int minPicks;
	private final int maxPicks;
	private final AbilityConst.ChoiceLogic choiceLogic;
	/**
	 * Set through setAutoConfirm before dispatch; when true, it forces auto-confirm whatever the
	 * pick bounds are.
	 */
	private boolean autoConfirm;
	
	public ActionManualDiscard(int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition) {
		this.minPicks = minPicks;
		this.maxPicks = maxPicks;
		this.choiceLogic = choiceLogic;
		this.filter = filter;
		this.condition = condition;
	}
	
	public void setAutoConfirm(boolean set)
	{
		this.autoConfirm = set;
	}

	@Override
	protected void dispatch() {
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
		PlayerHand hand = field.getHand();
		
		// Ends early with a null result for a 0..0 range, an empty hand, BOOLEAN logic with fewer
		// cards than maxPicks, or a source cost the hand cannot meet. For example, a cost with
		// minPicks 2 and one card in hand stops here.
		if ((this.minPicks == 0 && this.maxPicks == 0)
				|| hand.getTotalCards() == 0
				|| (choiceLogic == AbilityConst.ChoiceLogic.BOOLEAN && (hand.getTotalCards()) < this.maxPicks)
				|| (this.getSourceCost() != null && hand.getTotalCards() < this.minPicks)) {
			getDataTable().add(null);
			setAsCompleted();
			return;
		}
		
		if (this.minPicks > hand.getTotalCards()) {
			this.minPicks = hand.getTotalCards();
		}
		
		// The hint comes from the source cost when there is one, and otherwise is DISCARD; a GUARD
		// hint selects the guard wording for the window below.
		TargetFilter.TargetHint hintTargetType = this.getSourceCost() == null ? TargetFilter.TargetHint.DISCARD : this.getSourceCost().getDefaultTargetHintType();
		List<AnimationBorderIcon> aniBorders = new ArrayList<>();
		boolean wasBlocked = false;
		for (Card3D card3D : hand.getZoneCardList()) {
			// Cards that fail the filter are skipped quietly. Cards that fail the rule checks are
			// skipped too, but also set wasBlocked, which decides below whether the window is
			// shown.
			if (!isPickValid(card3D)) {
				continue;
			}
			
			if (!canBeDiscarded(card3D)) {
				wasBlocked = true;
				continue;
			}
			
			AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, hintTargetType);
			aniBorder.play();
			aniBorders.add(aniBorder);
		}
		
		if (aniBorders.isEmpty()) {
			if (this.minPicks != 0) {
				this.minPicks = 0;
			}
		}
		
		// Example: with minPicks 2 and only one highlighted card, minPicks becomes 1, so
		// confirming is still possible.
		if (this.minPicks > aniBorders.size()) {
			this.minPicks = aniBorders.size();
		}
		
		OverlayWindowCard window;
		if (hintTargetType != TargetFilter.TargetHint.GUARD) {
			window = new OverlayWindowCard(TargetFilter.TargetHint.DISCARD.getActionDescription(), LanguageParser.getString("UI_GAME_WINDOW_DISCARD_DESC"), this.minPicks, this.maxPicks, choiceLogic);
		}
		else {
			window = new OverlayWindowCard(TargetFilter.TargetHint.GUARD.getActionDescription(), LanguageParser.getString("UI_GAME_WINDOW_GUARD_DESC"), this.minPicks, this.maxPicks, choiceLogic);
		}
		
		if ((this.minPicks == 1 && this.maxPicks == 1) || autoConfirm) {
			window.setAutoConfirm(true);
		}
		
		CardPicker picker = new CardPicker(this.minPicks, this.maxPicks, aniBorders);
		picker.setValidateCondition(condition);
		// Repeats the highlighting checks, so only highlighted cards in this hand can be picked.
		picker.setOnPickValidate(card3D -> hand.isCardInHand(card3D)
										&& isPickValid(card3D)
										&& canBeDiscarded(card3D));
		picker.setOnPickHandled((card3D, wasAdded) -> {
			window.updatePickedCount(picker.getPickedCount(), picker);
			hand.setHoverAnimationLock(card3D, wasAdded);
		});
		
		Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
		
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
			StringJoiner packetData = new StringJoiner("|");
			if (picker.getPickedCount() > 0) {
				for (Card3D card3D : picker.getPickedList()) {
					// Cards are marked as chosen and swapped only when there is no fake receiver;
					// their ids are sent in either case.
					if (Game.getCurrentGame().getFakeReceiver() == null) {
						hand.markCardAsChosen(card3D);
						hand.swapWithKnownAlternativeIfAvailable(card3D, picker.getPickedList());
					}
					packetData.add(String.valueOf(card3D.getCardIndex().getId()));
				}
			}
			else {
				// With no picks, the joiner has nothing added, so its empty value makes the packet
				// "0".
				packetData.setEmptyValue(String.valueOf(0));
			}
			
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", ActionManualDiscard.this, packetData.toString());
				
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(
						attempt, 
						RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), 
						(pp) -> {
							AnimationBorderIcon.stopAll(aniBorders);
							if (picker.getPickedCount() > 0) {
								for (Card3D card3D : picker.getPickedList()) {
									// The SELECTED layer is removed from the face mesh.
									card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
									getDataTable().add(card3D.getCardIndex());
								}
								//We got through the condition
								ActionDiscard actionDiscard = new ActionDiscard(getDataTable());
								// In this branch, setAsCompleted is not called here; ActionDiscard
								// is dispatched as a child of this action and works on the same
								// data table.
								actionDiscard.dispatchAsChild(ActionManualDiscard.this);
							}
							else {
								getDataTable().add(null);
								setAsCompleted();
							}
							// The picker is cleared and the window closed in both branches.
							Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
							OverlayWindow.close(window);
						}
				);
				attempt.send();
			} catch (UnknownHostException ex) { Log.printMessage(ex); }
		});
		
		// The window is shown when a fake receiver exists. Otherwise it is shown only if blocks
		// did not leave zero eligible cards and a source cost does not need exactly the whole
		// hand. In any other case the code skips the window.
		if (Game.getCurrentGame().getFakeReceiver() != null || !(aniBorders.isEmpty() && wasBlocked) && (this.getSourceCost() == null || !(this.getSourceCost().getCostMinCount() == hand.getTotalCards()))) {
			OverlayWindow.display(window);
		}
		else {
			// Picks every highlighted card and fires confirm, so the same packet and reply flow
			// runs without showing the window; with none highlighted, it sends "0".
			for (AnimationBorderIcon icon : aniBorders) {
				picker.pick(icon.getSourceCard3D());
			}
			window.getConfirmButton().fire();
		}
		
	}
	
	/**
	 * A null filter accepts every card.
	 */
	private boolean isPickValid(Card3D card3D) {
		return filter == null || filter.isPickValid(card3D);
	}
	
	/**
	 * Both checks must return OK: the owner's player-level CAN_CARD_BE_MOVED check from HAND to
	 * TRASH for this source card and ability, and the card's own CAN_BE_MOVED check toward TRASH.
	 */
	private boolean canBeDiscarded(Card3D card3D) {
		return Game.getCurrentGame().getGameRules()
									.getPlayerRuleChecks(card3D.getCardIndex().getCurrentOwnerSafe())
									.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
									.check(card3D.getCardIndex().getCurrentOwnerSafe(), 
											this.getSourceCardIndex(), 
											this.getSourceAbility(), 
											GameConst.CardLocation.HAND,
											GameConst.CardLocation.TRASH) == RuleCheck.RuleCheckState.OK

			   && card3D.getCardIndex().getIndexedInstance()
										.getRCRegistry()
										.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
										.check(card3D.getCardIndex(), 
												this, 
												GameConst.CardLocation.TRASH) == RuleCheck.RuleCheckState.OK;
	}
}
