/*
 * Asks the game server to extend the player's timer. It reuses the game receiver's socket and
 * resends every period until the attempt is marked satisfying.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;

public class GameSendPlayerExtendTimerAttempt extends ConnectionAttempt {
    public GameSendPlayerExtendTimerAttempt() throws UnknownHostException {
        super(Player.getNetworkFrame().getGameReceiver().getSocket(), "XT", Game.getCurrentGame().getGameServerPort());

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setData(Player.getKeyHash());
    }
}
