/*
 * Keeps every open Room in a map keyed by room id, and looks rooms up by id, by a caller's
 * predicate or by player name.
 */
package open.batoru.core.rooms;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import open.batoru.core.Game;
import open.batoru.data.CardConst;

public class RoomCoordinator {
    private final Map<Integer, Room> rooms = new HashMap<>();

    @Deprecated
    public Room getRoomOrDefault(final int roomId, final int roomFlags, final CardConst.PlayFormat playFormat, final Room.StartingPlayer startingPlayer, final Room.TimeLimit timeLimitMode, final int timeLimitMinutes, String username) {
        // An existing room is returned as stored and every other argument is ignored; only an
        // absent id builds and stores a new room with the given host.
        if (rooms.containsKey(roomId)) {
            return rooms.get(roomId);
        }

        Room room = new Room(roomId, roomFlags, playFormat, startingPlayer, timeLimitMode, timeLimitMinutes, username);
        rooms.put(room.getRoomId(), room);

        return room;
    }

    public void removeRoom(final int roomId) {
        rooms.remove(roomId);
    }

    public Room getRoom(final int roomId) {
        return rooms.get(roomId);
    }

    public boolean checkIfRoomExists(Predicate<Room> existPredicate) {
        return rooms.values().stream().anyMatch(existPredicate);
    }

    public Room getRoomByUsername(String username) {
        // A null username throws NullPointerException. If the name appears in several rooms, which
        // one comes first depends on HashMap order, and no match gives null.
        return rooms.values().stream()
                .filter(r -> username.equals(r.getPlayerData(Game.GamePlayerRole.HOST).getPlayerName()) || username.equals(r.getPlayerData(Game.GamePlayerRole.GUEST).getPlayerName()))
                .findFirst()
                .orElse(null);
    }
}
