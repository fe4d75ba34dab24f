package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * The host's request to the server to kick the guest from the room.
 */
public class RoomGuestKickAttempt extends ConnectionAttempt {
    
    public RoomGuestKickAttempt(String usernameGuest) throws SocketException, UnknownHostException {
        super("GK", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // Payload identifies the host by username and key hash, then names the guest to remove.
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                usernameGuest);
    }
}
