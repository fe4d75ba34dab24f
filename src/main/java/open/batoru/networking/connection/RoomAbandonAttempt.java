package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class RoomAbandonAttempt extends ConnectionAttempt {
    public RoomAbandonAttempt() throws SocketException, UnknownHostException {
        super("RA", 42005);

        setReceive(ConnectionAttempt.ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
