/*
 * Asks the local player to choose between minPicks and maxPicks cards from the hand on the top
 * player field, and every card there gets a discard hint. A CardPicker, installed as the current
 * picker, collects clicks and keeps the window's picked count in step. Confirming sends a "SELCH"
 * packet that carries only the number of picked cards. When the reply passes the simple order-id
 * check, the picked cards' indices go into the data table, highlights and hover locks are cleared,
 * the picker is removed and the action completes.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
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

public class ActionManualChoiceHand extends GameAction<CardIndex>{
	/**
	 * Neither bound is final, because dispatch clamps both to the current hand size.
	 */
	private int minPicks;
	private int maxPicks;
	
	public ActionManualChoiceHand(int minPicks, int maxPicks) {
		this.minPicks = minPicks;
		this.maxPicks = maxPicks;
	}

	@Override
	protected void dispatch() {
		PlayerHand hand = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getHand();
		
		// With an empty hand, the result is a single null entry and no window opens.
		if (hand.getTotalCards() == 0) {
			getDataTable().add(null);
			setAsCompleted();
			return;
		}
		
		// Clamping example: with minPicks 2, maxPicks 3 and one card in hand, maxPicks becomes 1
		// and then minPicks becomes 1, so the window never asks for more cards than exist.
		if (this.maxPicks > hand.getTotalCards()) {
			this.maxPicks = hand.getTotalCards();
		}
		
		if (this.minPicks > this.maxPicks) {
			this.minPicks = this.maxPicks;
		}
		
		List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
		for (Card3D card3D : hand.getZoneCardList()) {
			AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.DISCARD);
			aniBorder.play();
			listAniBorder.add(aniBorder);
		}
		
		OverlayWindowCard window = new OverlayWindowCard(null, LanguageParser.getString("UI_GAME_WINDOW_HAND_DESC"), this.minPicks, this.maxPicks);
		OverlayWindow.addPadding(window.getAlias());
		
		// Auto-confirm is used only for an exactly-one choice, where a single click settles the
		// pick.
		if (this.minPicks == 1 && this.maxPicks == 1) {
			window.setAutoConfirm(true);
		}
		
		CardPicker picker = new CardPicker(this.minPicks, this.maxPicks);
		// The picker rejects any card that is not in this hand.
		picker.setOnPickValidate(hand::isCardInHand);
		
		picker.setOnPickHandled((card3D, wasAdded) -> {
			window.updatePickedCount(picker.getPickedCount(), picker);
			hand.setHoverAnimationLock(card3D, wasAdded);
		});
		
		
		Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
		
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			// Locks the picker so the selection cannot change while the packet waits for its
			// reply.
			Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
			try {
				// Only the count is sent, not card ids; the chosen cards are read back from the
				// picker in the reply callback.
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELCH", ActionManualChoiceHand.this, String.valueOf(picker.getPickedCount()));
				
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(
						attempt, 
						RedirectedReceiver.RedirectValidator.ofSimpleGameAction(getOrderId()), 
						(pp) -> {
							AnimationBorderIcon.stopAll(listAniBorder);
							for (Card3D card3D : picker.getPickedList()) {
								// The SELECTED layer is removed from the card's back mesh.
								card3D.getCardMeshBack().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
								hand.setHoverAnimationLock(card3D, false);
								getDataTable().add(card3D.getCardIndex());
								hand.markCardAsChosen(card3D);
							}
							
							// If nothing was picked, a single null entry records the empty choice,
							// in the same way as the empty-hand case.
							if (getDataTable().isEmpty()) {
								getDataTable().add(null);
							}
							
							// Clearing the current picker and removing the padding undo the setup
							// done earlier in dispatch.
							Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
							OverlayWindow.removePadding(window.getAlias());
							OverlayWindow.close(window);
							setAsCompleted();
						}
				);
				attempt.send();
			} catch (UnknownHostException ex) { Log.printMessage(ex); }
		});
		
		OverlayWindow.display(window);
	}
	
}
