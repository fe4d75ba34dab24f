/*
 * Sends the player's surrender to the game server over the game receiver's socket, resending each
 * period until the attempt is marked satisfying.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;

public class GameSendPlayerSurrenderAttempt extends ConnectionAttempt {
    public GameSendPlayerSurrenderAttempt() throws UnknownHostException {
        super(Player.getNetworkFrame().getGameReceiver().getSocket(), "GG", Game.getCurrentGame().getGameServerPort());

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setData(Player.getKeyHash());
    }
}
