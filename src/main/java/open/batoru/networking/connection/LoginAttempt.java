/*
 * Logs the player in at the gateway with username and key hash, blocking for a reply with timeout
 * retries. Only a reply with token LX is handled.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class LoginAttempt extends ConnectionAttempt {
    public LoginAttempt() throws SocketException, UnknownHostException {
        super("L", NetConst.SV_PORT_GATEWAY_SEND);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("LX");
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
