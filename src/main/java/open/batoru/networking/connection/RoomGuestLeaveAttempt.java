package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

/**
 * The guest's request to the server to leave the room.
 */
public class RoomGuestLeaveAttempt extends ConnectionAttempt {
    
    public RoomGuestLeaveAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GL", 42005);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                roomId);
    }
}
