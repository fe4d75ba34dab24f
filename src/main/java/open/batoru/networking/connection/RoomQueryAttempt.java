package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.UnknownHostException;

import open.batoru.core.Player;

/**
 * Uses the given socket to repeatedly request room list updates since the
 * given last update time, optionally for a specific room.
 */
public class RoomQueryAttempt extends ConnectionAttempt {
        
    public RoomQueryAttempt(DatagramSocket socket, long lastUpdate) throws UnknownHostException {
        super(socket, "Q", 42005);
        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(2_000);
        updateData(lastUpdate, 0);
    }
    
    public final void updateData(long lastUpdate, int specRoomId) {
        String data = Player.getUsername() + "|" + Player.getKeyHash() + "|"
                + lastUpdate;
        if (specRoomId != 0) {
            data += "|" + specRoomId;
        }
        setData(data);
    }
}
