/*
 * Sends a player's game action for an order id over the game receiver's shared socket, resending
 * until the attempt is marked satisfying. When the game has a fake receiver, the order is handed
 * to it instead.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;

public class GameSendActionAttempt extends ConnectionAttempt {
    private final int orderId;
    private GameAction<?> action;

    public GameSendActionAttempt(String token, GameAction<?> action, String data) throws UnknownHostException {
        // A child action uses the action queue's last order instead of its own id.
        this(token, !action.isChildAction() ? action.getOrderId() : Game.getCurrentGame().getActionQueue().getLastOrder(), data);
        this.action = action;
    }

    public GameSendActionAttempt(String token, int orderId, String data) throws UnknownHostException {
        super(Player.getNetworkFrame().getGameReceiver().getSocket(), token, Game.getCurrentGame().getGameServerPort());

        setReceive(ReceiveType.RELIABLE_REQUEST);
        // The payload is key hash, order id and, when non-empty, the action data, joined by '|'.
        setData(Player.getKeyHash() + "|" + orderId + (!data.isEmpty() ? "|" + data : ""));

        this.orderId = orderId;
    }

    @Override
    public void send() {
        if (Game.getCurrentGame().getFakeReceiver() == null) {
            super.send();
            return;
        }

        Game.getCurrentGame().getFakeReceiver().processRequest(orderId);

        // The fake receiver is read again after processRequest. Data is requested only if the
        // receiver is gone by then and the action still lacks its minimum arguments.
        if (Game.getCurrentGame().getFakeReceiver() == null && action != null && action.getRequestMinExpectedArgs() > 0 && !action.isDataReceived())
            action.requestData(action.getRequestMinExpectedArgs());
    }
}
