package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class GameSendPlayerConnectAttempt extends ConnectionAttempt {
    public GameSendPlayerConnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super("C", 42007 + portOffset);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("CX");
        setData(Player.getKeyHash());
    }
}
