package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * The guest's request to the server after waiting for the host to start the
 * game in the ready room.
 */
public class RoomGuestGameAcceptAttempt extends ConnectionAttempt {
    
    public RoomGuestGameAcceptAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GRS", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // Payload is username, key hash and room ID; unlike the join request it carries no client
        // version.
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                roomId);
    }
}
