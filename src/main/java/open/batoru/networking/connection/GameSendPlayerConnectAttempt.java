/*
 * Announces the player to a game server port, the base send port plus an offset, and waits for a
 * reply with timeout retries.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class GameSendPlayerConnectAttempt extends ConnectionAttempt {
    public GameSendPlayerConnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super("C", NetConst.SV_PORT_GAME_SEND + portOffset);

        setReceive(ReceiveType.RELIABLE);
        // Replies with any token other than CX are ignored.
        setReceiveExpectedToken("CX");
        setData(Player.getKeyHash());
    }
}
