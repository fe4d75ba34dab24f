/*
 * Builds the guest's request to leave a room: an attempt tagged "GL" for the rooms port that waits
 * for a reliable reply with a timeout.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * The guest's request to the server to leave the room.
 */
public class RoomGuestLeaveAttempt extends ConnectionAttempt {
    
    public RoomGuestLeaveAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GL", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // The payload is username|keyhash|roomId, with no client version field.
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                roomId);
    }
}
