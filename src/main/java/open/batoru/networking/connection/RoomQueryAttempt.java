package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

/**
 * Uses the given socket to repeatedly request room list updates since the
 * given last update time, optionally for a specific room.
 */
public class RoomQueryAttempt extends ConnectionAttempt {
        
    public RoomQueryAttempt(DatagramSocket socket, long lastUpdate) throws UnknownHostException {
        super(socket, "Q", NetConst.SV_PORT_ROOMS_SEND);
        setReceive(ReceiveType.RELIABLE_REQUEST);
        setReceiveRequestPeriod(NetConst.REQUEST_ROOM_PERIOD);
        updateData(lastUpdate, 0);
    }
    
    /**
     * Final because the constructor calls it. A room ID of 0 means no specific room: lastUpdate
     * 1000 gives "name|hash|1000", room 7 gives "name|hash|1000|7".
     */
    public final void updateData(long lastUpdate, int specRoomId) {
        String data = Player.getUsername() + "|" + Player.getKeyHash() + "|"
                + lastUpdate;
        if (specRoomId != 0) {
            data += "|" + specRoomId;
        }
        setData(data);
    }
}
