/*
 * Tells the game server that the response for an order id arrived. It keeps the default NONE mode,
 * so its own socket closes right after one send.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;

public class GameSendReceivedResponseConfirmAttempt extends ConnectionAttempt {
    public GameSendReceivedResponseConfirmAttempt(int orderId) throws SocketException, UnknownHostException {
        super("RRX", Game.getCurrentGame().getGameServerPort());

        setData(Player.getKeyHash() + "|" + orderId);
    }
}
