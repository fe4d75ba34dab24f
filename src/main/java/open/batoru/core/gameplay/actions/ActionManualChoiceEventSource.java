/*
 * Lets the local player pick one card from a supplied table of candidates, shown by their source
 * cards in a list window, and reports the pick to the server. The confirm handler sends a "SELC"
 * packet with the chosen card's id and registers a redirect. The pick is recorded, the window
 * closed and the action completed only when a reply matching this action's order id comes back.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import open.batoru.Log;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.DataTable;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

public class ActionManualChoiceEventSource extends GameAction<CardIndex> {
	
	private final DataTable<CardIndex> data;
	
	public ActionManualChoiceEventSource(DataTable<CardIndex> data) {
		super();
		this.data = data;
	}

	@Override
	protected void dispatch() {
		// Min and max picks are both 1, so the window accepts exactly one card; auto-confirm then
		// sends the pick as soon as it is made.
		OverlayWindowCardList window = new OverlayWindowCardList(LanguageParser.getString("UI_GAME_WINDOW_EVENTSOURCE_TITLE"), LanguageParser.getString("UI_GAME_WINDOW_EVENTSOURCE_DESC"), data.stream().map(CardIndex::getSourceCard3D).toList(), null, null, 1, 1);
		window.setAutoConfirm(true);
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			// Because exactly one card must be picked, getFirst is the only entry in the picked
			// list.
			CardIndex cardIndex = window.getPickedList().getFirst().getCardIndex();
			String packetData = String.valueOf(cardIndex.getId());
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", ActionManualChoiceEventSource.this, packetData);
				
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(
						attempt,
						RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()),
						(pp) -> {
							// The result is added only inside the reply callback, so the data
							// table stays empty until the server answers.
							getDataTable().add(cardIndex);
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
