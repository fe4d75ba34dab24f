package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

/**
 * The guest's request to the server after waiting for the host to start the
 * game in the ready room.
 */
public class RoomGuestGameAcceptAttempt extends ConnectionAttempt {
    
    public RoomGuestGameAcceptAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GRS", 42005);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                roomId);
    }
}
