package open.batoru.networking;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.networking.connection.LogoutAttempt;
import open.batoru.ui.UI;

/**
 * Performs a full client logout with local teardown.
 */
public class LogoutProcedure {
	/**
	 * Logout user completely
	 */
	public static void execute() {
		// CLOSE ALL CONNECTIONS (rooms, game) \\

		try {
			// If not already logged out
			if (Player.getUsername() != null && Player.getKeyHash() != null) {
				// To be contacted through gateway port
				LogoutAttempt attempt = new LogoutAttempt(NetConst.SV_PORT_GATEWAY_SEND);
				// Sent only while logged in. A network failure is printed, and local teardown
				// still runs.
				attempt.send();
			}
		} catch (SocketException | UnknownHostException ex) {
			// ERROR: Network problem. Log out anyway
			System.err.println(ex.getMessage());
		}

		// Stop the game duration timer and hide the disconnected screen
		if (Game.getCurrentGame() != null) {
			UI.getTabGame().getFieldSceneOverlay().getGameControls().stopGameDurationTimer();
			UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
		}

		// Stop all connections, including game data
		if (Player.getNetworkFrame() != null)
			Player.getNetworkFrame().stopAll();
		
		// Stop cost callback actions
		if (AbilityCost.getCallbackAction() != null)
			AbilityCost.getCallbackAction().getCallbackThread().interrupt();
		
		// Stop ability callback actions
		if (CardAbilities.getEffectCallbackAction() != null)
			CardAbilities.getEffectCallbackAction().getCallbackThread().interrupt();
	}
}
