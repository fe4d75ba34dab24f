/*
 * Requests a new room from the rooms server, sending the player's identity, client version and
 * room settings. It resends until marked satisfying or until the retries run out.
 */
package open.batoru.networking.connection;

import java.net.SocketException;
import java.net.UnknownHostException;

import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.networking.NetConst;

public class RoomCreateAttempt extends ConnectionAttempt {
    public RoomCreateAttempt(
            String description,
            int flags,
            CardConst.PlayFormat playFormat,
            Room.StartingPlayer startingPlayer,
            Room.TimeLimit timeLimit,
            int timeLimitMinutes
    ) throws SocketException, UnknownHostException {
        super("RC", NetConst.SV_PORT_ROOMS_SEND);

        setReceive(ReceiveType.RELIABLE_REQUEST_TIMEOUT);
        // Fields are joined with '|' in a fixed order, so the receiver reads them by position.
        // Enum settings are sent as their ids and flags as a plain integer.
        setData(
                Player.getUsername()
                        + "|" + Player.getKeyHash()
                        + "|" + Settings.INSTANCE.getGameVersionClient()
                        + "|" + description
                        + "|" + flags
                        + "|" + playFormat.getId()
                        + "|" + startingPlayer.getId()
                        + "|" + timeLimit.getId()
                        + "|" + timeLimitMinutes
        );
    }
}
