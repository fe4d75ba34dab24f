/*
 * Tells the rooms server that the player is leaving the room. It resends each period and runs the
 * timeout handler after receiveMaxRetries ticks without being marked satisfying.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class RoomAbandonAttempt extends ConnectionAttempt {
    public RoomAbandonAttempt() throws SocketException, UnknownHostException {
        super("RA", NetConst.SV_PORT_ROOMS_SEND);

        setReceive(ConnectionAttempt.ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
