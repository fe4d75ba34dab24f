/*
 * Sends username and key hash once to the given port from its own socket, which closes right after
 * sending.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;

public class LogoutAttempt extends ConnectionAttempt {
    public LogoutAttempt(int port) throws SocketException, UnknownHostException {
        super("L0", port);
        setData(Player.getUsername() + "|" + Player.getKeyHash());
    }
}
