package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;

/**
 * The guest's request to the server to join a room.
 */
public class RoomGuestJoinAttempt extends ConnectionAttempt {
    
    public RoomGuestJoinAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GJ", 42005);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                Settings.INSTANCE.getGameVersionClient() + "|" + roomId);
    }
}
