/*
 * Sends a keep-alive from a receiver's socket to its send port once per second, until the attempt
 * is marked satisfying or the socket closes.
 */
package open.batoru.networking.connection;

import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetworkReceiver;

public class HeartbeatAttempt extends ConnectionAttempt {
    /**
     * Kept apart from the base class hook, which this class uses to refresh the payload. An
     * attached handler runs first on each tick.
     */
    private Runnable handlerRequestPreSend;

    public HeartbeatAttempt(NetworkReceiver receiver) throws UnknownHostException {
        super(receiver.getSocket(), "0", receiver.getSendPort());

        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(1000);
        setOnRequestPreSend(() -> {
            if (handlerRequestPreSend != null)
                handlerRequestPreSend.run();
            // The payload is rebuilt before every send, so each packet carries the current time in
            // milliseconds.
            setData(Player.getKeyHash() + "|" + System.currentTimeMillis());
        });
    }

    public void attachOnRequestPreSend(Runnable handlerRequestPreSend) {
        this.handlerRequestPreSend = handlerRequestPreSend;
    }

}
