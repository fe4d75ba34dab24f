/*
 * Lets the local player decide life bursts through a window while the bottom check zone shows an
 * activate border. Confirm locks the window, copies the decided values into the data table and
 * into a "|"-joined SELA packet, and sends it. When the redirected reply arrives, the window
 * closes and an ActionEffectDecideLifeBurst runs as a child, reusing these values instead of
 * requesting its own.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectDecideLifeBurst;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.ui.UI;

public class ActionEffectManualDecideLifeBurst extends GameAction<Integer> {

	private final List<CardIndex> listCards;
	
	public ActionEffectManualDecideLifeBurst(List<CardIndex> listCards) {
		this.listCards = listCards;
	}
	
	@Override
	protected void dispatch() {
		GameField.highlightPlayerField(Game.getCurrentGame().getPlayerRole());
		var aniBorder = new AnimationBorderIcon(UI.getTabGame().getFieldScene()
				.getGameField().getBottomPlayerField()
				.getCheckZone(), TargetFilter.TargetHint.ACTIVATE);
		aniBorder.play();
		OverlayWindowEffectDecideLifeBurst window = new OverlayWindowEffectDecideLifeBurst(listCards);
		window.getConfirmButton().setOnAction(e -> {
			window.setLocked(true);
			// For example, decided values [1,0,1] are sent as "1|0|1".
			StringJoiner packetData = new StringJoiner("|");
			List<Integer> listData = window.getDecidedData();
			for (Integer data : listData) {
				getDataTable().add(data);
				packetData.add(String.valueOf(data));
			}
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELA",
						this, packetData.toString());
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
						RedirectedReceiver.RedirectValidator.ofSimpleGameAction(getOrderId()), pp -> {
					aniBorder.stop();
					OverlayWindow.close(window);
					ActionEffectDecideLifeBurst actionDecide = new ActionEffectDecideLifeBurst(
							Game.getCurrentGame().getPlayerRole(), listCards);
					actionDecide.dispatchAsChild(this);
				});
				attempt.send();
			} catch (UnknownHostException ex) {
				Log.printMessage(ex);
			}
		});
		window.getSkipButton().setOnAction(e -> {
			// Skip deselects everything and reuses the confirm path, so declining everything
			// travels through the same send and reply flow.
			window.getSkipButton().setDisable(true);
			window.deselectAll();
			window.getConfirmButton().fire();
		});
		OverlayWindow.display(window);
	}

}
