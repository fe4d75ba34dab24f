package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class LoginAttempt extends ConnectionAttempt {
    public LoginAttempt() throws SocketException, UnknownHostException {
        super("L", 42001);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("LX");
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
