package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * The host's request to the server to start the ready room's game against the
 * given opponent.
 */
public class RoomGameStartAttempt extends ConnectionAttempt {
    
    public RoomGameStartAttempt(String usernameOP) throws SocketException, UnknownHostException {
        super("RS", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // Payload is username, key hash, client version and opponent username, '|'-separated in
        // that order.
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|"
                + Settings.INSTANCE.getGameVersionClient() +
                "|" + usernameOP);
    }
}
