/*
 * Lets the local player choose up to one card to ener-charge, from the hand or from an occupied
 * SIGNI zone on the bottom player field, and reports the choice to the server. Every hand card and
 * occupied SIGNI zone gets an ENER hint. If there are none, the action completes at once.
 * Confirming sends "SELC" with the card id, or "0" when nothing was picked. On reply the
 * highlights stop, and a picked card is passed to a child ActionEnerCharge; with no pick, the
 * action just completes.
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
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualEnerCharge extends GameAction<CardIndex> {
	@Override
	protected void dispatch() {
		List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
		
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
		PlayerHand hand = field.getHand();
		for (Card3D card3D : hand.getZoneCardList()) {
			AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.ENER);
			aniBorder.play();
			listAniBorder.add(aniBorder);
		}
		
		// Here the highlight wraps the SIGNI zone itself rather than a hand card.
		for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
			ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
			if (FieldZone.isOccupied(zoneSIGNI)) {
				AnimationBorderIcon aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.ENER);
				aniBorder.play();
				listAniBorder.add(aniBorder);
			}
		}
		
		// Nothing is eligible, so the action completes without adding any entry to the data table.
		if (listAniBorder.isEmpty()) {
			setAsCompleted();
			return;
		}
		
		// A minimum of 0 lets the player confirm without choosing a card.
		OverlayWindowCard window = new OverlayWindowCard(TargetFilter.TargetHint.ENER.getActionDescription(), LanguageParser.getString("UI_GAME_WINDOW_ENER_DESC"), 0, 1);
		window.setAutoConfirm(true);
		
		CardPicker picker = new CardPicker(0, 1);
		// Any hand card is accepted. Otherwise the card must be in a SIGNI location, must not have
		// the ZONE under-category, must pass isOwnCard and must be the top card of its zone.
		picker.setOnPickValidate(card3D -> hand.isCardInHand(card3D) 
				|| (GameConst.CardLocation.isSIGNI(card3D.getCardIndex().getLocation()) && card3D.getCardIndex().getUnderType().underCategory != GameConst.CardUnderCategory.ZONE &&
						CardIndex.isOwnCard(card3D.getCardIndex()) && card3D.getOwnerZone().getTopCard() == card3D));
		picker.setOnPickHandled((card3D, wasAdded) -> {
			window.updatePickedCount(picker.getPickedCount());
			// Hover locking applies only to hand cards; picked SIGNI cards are not locked.
			if (hand.isCardInHand(card3D)) {
				hand.setHoverAnimationLock(card3D, wasAdded);
			}
		});
		
		Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
		
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
			Card3D card3D = null;
			// Defaults to "0", which the packet sends when no card is picked.
			String packetData = String.valueOf(0);
			if (picker.getPickedCount() > 0) {
				card3D = picker.getPickedList().getFirst();
				packetData = String.valueOf(card3D.getCardIndex().getId());
			}
			
			// card3D is reassigned above, so the reply lambda cannot capture it; this effectively
			// final copy is captured instead.
			Card3D refCard3D = card3D;
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", ActionManualEnerCharge.this, packetData);
				
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(
						attempt, 
						RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), 
						(pp) -> {
							AnimationBorderIcon.stopAll(listAniBorder);
							if (refCard3D != null) {
								refCard3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
								ActionEnerCharge actionEner = new ActionEnerCharge(refCard3D.getCardIndex());
								// This branch does not call setAsCompleted itself; the charge runs
								// as a child action dispatched under this one.
								actionEner.dispatchAsChild(ActionManualEnerCharge.this);
							}
							else {
								setAsCompleted();
							}
							Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
							OverlayWindow.close(window);
						}
				);
				attempt.send();
			} catch (UnknownHostException ex) { Log.printMessage(ex); }
		});
		
		OverlayWindow.display(window);
	}
}
