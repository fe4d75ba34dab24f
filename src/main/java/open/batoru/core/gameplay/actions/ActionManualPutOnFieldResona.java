/*
 * Puts a resona onto the field by first moving it to its owner's check zone if needed, then
 * highlighting the resona and each pickable card or field zone named by its use condition, and
 * asking the player to pick the required number of cards. The confirm button sends the picked card
 * ids, joined by "|", as a "SELC" attempt. When the redirected reply arrives, highlights and
 * selection textures are cleared and an ActionPutOnFieldResona child action is dispatched with the
 * picked cards.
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
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.UseCondition;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.textures.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * A game action that lets the player pick the cards required to put a resona onto the field.
 */
public class ActionManualPutOnFieldResona extends GameAction<CardIndex> {
	
	/** The resona CardIndex */
	private final CardIndex cardIndex;
	
	/**
	 * Constructs an {@code ActionManualPutOnFieldResona} object.
	 * 
	 * @param cardIndex The CardIndex of the resona.
	 */
	public ActionManualPutOnFieldResona(CardIndex cardIndex) {
		this.cardIndex = cardIndex;
	}
	
	@Override
	protected void dispatch() {
		// A null resona has nothing to place, so the action completes at once and no window is
		// shown.
		if(cardIndex == null) {
			setAsCompleted();
			return;
		}
		// The picker only starts once the card sits in the check zone; the move animation's finish
		// callback continues into dispatchPlayCondition, so the window never opens while the card
		// is still moving.
		if(cardIndex.getLocation() != GameConst.CardLocation.CHECK_ZONE) {
			AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), UI.getTabGame()
					.getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getIndexedInstance()
					.getCurrentOwner()).getCheckZone());
			aniMove.setOnAnimationFinished(this::dispatchPlayCondition);
			aniMove.play();
		} else {
			dispatchPlayCondition();
		}
	}
	
	/** Shows the picker for the resona's play condition and sends the picked cards. */
	private void dispatchPlayCondition() {
		AnimationBorderIcon aniBorder = new AnimationBorderIcon(cardIndex.getSourceCard3D().getOwnerZone(),
				TargetFilter.TargetHint.RESONA);
		aniBorder.play();
		
		// Creates the manual selection picker and window.
		UseCondition useCondition = cardIndex.getIndexedInstance().getUseCondition();
		TargetFilter filter = useCondition.getRequirement().filter();
		int numPicks = useCondition.getRequirement().picks();
		// numPicks is passed as both bounds here and to the CardPicker below.
		OverlayWindowCard window = new OverlayWindowCard(TargetFilter.TargetHint.RESONA.getActionDescription(),
				LanguageParser.getString("UI_GAME_WINDOW_RESONA_DESC"), numPicks, numPicks);
		OverlayWindowCard.display(window);
		
		// Finds all FieldZones/CardZones that can be selected and animates their borders for the player.
		List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
		// The resona's own border animation is kept in the list so that stopAll clears it together
		// with the hint borders.
		listAniBorder.add(aniBorder);
		for(GameConst.CardLocation location : filter.getHintLocationsData()) {
			Zone zone = FieldData.getZoneByLocation(cardIndex.getIndexedInstance().getCurrentOwner(), location);
			if(zone != null && !zone.getZoneCardList().isEmpty()) {
				// Locations other than SIGNI, LRIG and the check zone are hinted card by card, for
				// each card that passes the filter. The others are hinted as one whole zone, and
				// only when that zone is occupied and its top card passes the filter.
				if(!GameConst.CardLocation.isSIGNI(location) && !GameConst.CardLocation.isLRIG(location)
						&& location != GameConst.CardLocation.CHECK_ZONE) {
					for(Card3D card3D : zone.getZoneCardList()) {
						if(!filter.isPickValid(card3D)) {
							continue;
						}
						aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.RESONA);
						aniBorder.play();
						listAniBorder.add(aniBorder);
					}
				} else {
					// The cast relies on every SIGNI, LRIG or check-zone location resolving to a
					// FieldZone.
					FieldZone zoneField = (FieldZone)zone;
					if(FieldZone.isOccupied(zoneField) && filter.isPickValid(zoneField.getTopCard())) {
						aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.RESONA);
						aniBorder.play();
						listAniBorder.add(aniBorder);
					}
				}
			}
		}
		var picker = new CardPicker(numPicks, numPicks, listAniBorder);
		picker.setOnPickValidate(filter.getCardValidator());
		picker.setOnPickHandled((card3D, wasAdded) -> window.updatePickedCount(picker.getPickedCount()));
		Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
		window.getConfirmButton().setOnAction(event -> {
			window.setLocked(true);
			Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLocked(true);
			var packetData = new StringJoiner("|");
			for(Card3D card3D : picker.getPickedList()) {
				packetData.add(String.valueOf(card3D.getCardIndex().getId()));
			}
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());
				// The reply is matched to this action's order id, or, when this runs as a child
				// action, to the action queue's last order.
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
						RedirectedReceiver.RedirectValidator.ofGameAction(!isChildAction() ? getOrderId() :
							Game.getCurrentGame().getActionQueue().getLastOrder()), pp -> {
					AnimationBorderIcon.stopAll(listAniBorder);
					for(Card3D card3D : picker.getPickedList()) {
						// The SELECTED texture layer is removed from each picked card so that it
						// no longer shows as selected once the resona is placed.
						card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.alias);
					}
					ActionPutOnFieldResona actionPutOnFieldResona = new ActionPutOnFieldResona(cardIndex,
							picker.getPickedList().toArray(new Card3D[0]));
					actionPutOnFieldResona.dispatchAsChild(this);
					Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
					OverlayWindow.close(window);
				});
				attempt.send();
			} catch(UnknownHostException ex) {
				Log.printMessage(ex);
			}
		});
		// With a fake receiver, processEnd is called and confirm is fired straight away, so the
		// attempt is sent without waiting for the player to pick.
		if(Game.getCurrentGame().getFakeReceiver() != null) {
			Game.getCurrentGame().getFakeReceiver().processEnd();
			window.getConfirmButton().fire();
		}
	}
}
