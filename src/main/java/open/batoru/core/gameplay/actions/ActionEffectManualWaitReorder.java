/*
 * Lets the local player reorder the effects in a bucket through a window. Confirm locks the
 * controls and sends a SELA packet of order differences followed by a reorder-at-once flag. When
 * the redirected reply arrives, the window closes and an ActionEffectWaitReorder runs as a child
 * for the same bucket.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectReorder;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionEffectManualWaitReorder extends GameAction<Integer> {

	private final EffectBucket sourceBucket;
	
	public ActionEffectManualWaitReorder(EffectBucket sourceBucket) {
		this.sourceBucket = sourceBucket;
	}
	
	@Override
	protected void dispatch() {
		treatAsMidEffAction();
		GameField.highlightPlayerField(sourceBucket.getOwner());
		OverlayWindowEffectReorder window = new OverlayWindowEffectReorder();
		window.getConfirmButton().setOnAction(e -> {
			window.lockControls(true);
			StringBuilder packetData = new StringBuilder();
			List<Integer> orderDiffData = window.getAbilityOrderDiffData();
			for (Integer diff : orderDiffData) {
				getDataTable().add(diff);
				// Each difference is followed by "|", and the flag comes last; for example, diffs
				// [2,-1] with the flag on give "2|-1|1".
				packetData.append(diff).append("|");
			}
			int intShouldReorderAtOnce = Game.getCurrentGame().getPlayerGameData(
					Game.getCurrentGame().getPlayerRole()).shouldReorderEffectsAtOnce() ? 1 : 0;
			// The packet always carries the flag, but the local data table gets it only when there
			// is no fake receiver.
			if (Game.getCurrentGame().getFakeReceiver() == null)
				getDataTable().add(intShouldReorderAtOnce);
			packetData.append(intShouldReorderAtOnce);
			try {
				GameSendActionAttempt attempt = new GameSendActionAttempt("SELA",
						this, packetData.toString());
				Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
						RedirectedReceiver.RedirectValidator.ofSimpleGameAction(getOrderId()), pp -> {
					OverlayWindow.close(window);
					var actionReorder = new ActionEffectWaitReorder(sourceBucket);
					actionReorder.dispatchAsChild(this);
				});
				attempt.send();
			} catch (UnknownHostException ex) {
				// A failed send is only logged and leaves the controls locked.
				Log.printMessage(ex);
			}
		});
		OverlayWindow.display(window);
	}

}
