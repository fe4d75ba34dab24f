/*
 * Rejoins a game server at the base send port plus an offset, using its own socket and waiting for
 * a reply; only a reply with token RCX reaches the handler.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.core.Player;
import open.batoru.networking.NetConst;

public class GameSendPlayerReconnectAttempt extends ConnectionAttempt {
    public GameSendPlayerReconnectAttempt(int portOffset) throws SocketException, UnknownHostException {
        super("RC", NetConst.SV_PORT_GAME_SEND + portOffset);

        setReceive(ReceiveType.RELIABLE);
        setReceiveExpectedToken("RCX");
        setData(Player.getKeyHash());
    }
}
