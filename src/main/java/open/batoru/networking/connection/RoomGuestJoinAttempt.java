/*
 * Builds the guest's request to join one room: a connection attempt tagged "GJ" for the rooms port
 * that waits for a reliable reply with a timeout.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * The guest's request to the server to join a room.
 */
public class RoomGuestJoinAttempt extends ConnectionAttempt {
    
    public RoomGuestJoinAttempt(int roomId) throws SocketException, UnknownHostException {
        super("GJ", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // The fields are joined with pipes in this order: username, key hash, client game version,
        // room ID.
        setData(Player.getUsername() + "|" + Player.getKeyHash() + "|" +
                Settings.INSTANCE.getGameVersionClient() + "|" + roomId);
    }
}
