package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class GameSendPlayerReconnectAttempt extends ConnectionAttempt {
    public GameSendPlayerReconnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super("RC", 42007 + portOffset);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RCX");
        setData(Player.getKeyHash());
    }
}
