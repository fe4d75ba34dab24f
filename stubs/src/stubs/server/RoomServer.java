/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.networking.PacketParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The rooms port of the stand-in server (42005): heartbeat {@code 0} with the online count, {@code Q} room deltas,
 * and the room requests {@code RC RA GJ GL GK RS GRS DK}, up to {@code SET} and the game on its own port.
 * <p>
 * Every change is a numbered record ({@code C}, {@code S}, {@code A}, {@code GJ}, {@code GL}, {@code GK} entries);
 * a client's {@code Q} carries the last record id it has and gets the next records meant for it, as many as fit
 * in one packet, ending with the id of the last record it covers. Replies to room requests go to the client's
 * login socket, once per request (resends come from the same socket and are not answered again).
 */
public final class RoomServer extends UdpServer {

    /** The client's fixed rooms port. */
    public static final int PORT = 42005;

    /** The most data bytes a {@code QX} packet can carry. */
    static final int QX_MAX_DATA = Packets.MAX_SENT_SIZE - Packets.build("QX", "0").length() + 1;

    /** How often the push {@code GRS} goes to the host at most (once a second). */
    private static final int READY_PUSHES = 5;

    private enum State { OPEN, STARTING, LIVE, CLOSED }

    /** A room and what the server keeps about it. */
    private static final class Room {
        private final RoomInfo info;
        private final int firstRecordId;
        private State state = State.OPEN;
        private final List<String> guests = new ArrayList<>();
        private final Map<String, TreeMap<Integer, String>> deckChunks = new HashMap<>();
        private final Map<String, String> decks = new HashMap<>();
        private int readyPushesLeft;
        private int gameId;
        private int portOffset;

        private Room(RoomInfo info, int firstRecordId) {
            this.info = info;
            this.firstRecordId = firstRecordId;
        }

        private boolean isWaiting() {
            return state == State.OPEN || state == State.STARTING;
        }

        private boolean isPlayer(String username) {
            return info.getHostUsername().equals(username) || username.equals(info.getGuestUsername());
        }
    }

    /** A room record; {@code onlyUser} null = for everyone except {@code exceptUsers}. */
    private record Record(int id, int roomId, String entry, String onlyUser, Set<String> exceptUsers) {
        private boolean isFor(String username) {
            return (onlyUser == null || onlyUser.equals(username)) && !exceptUsers.contains(username);
        }
    }

    private final Users users;
    private final String clientVersion;
    private final Map<Integer, Room> rooms = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Boolean> answered = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 10_000;
        }
    };
    private final Map<String, Integer> loginRecordIds = new HashMap<>();
    private final List<GameSession> games = new ArrayList<>();
    /** The room each spectator watches, by username, as its {@code Q} names it. */
    private final Map<String, Integer> spectators = new HashMap<>();
    private int nextRoomId = 1;
    private int nextGameId = 1;

    /**
     * Opens and starts the rooms port.
     * @param address - The address to bind to
     * @param users - The accounts and sessions
     * @param clientVersion - The client version that rooms require ({@code !6} otherwise), or null for any
     * @throws IOException if the port can't be opened
     */
    public RoomServer(InetAddress address, Users users, String clientVersion) throws IOException {
        super(address, PORT, "stub-rooms");
        this.users = users;
        this.clientVersion = clientVersion;
        start();
    }

    @Override
    protected void handle(PacketParser pp, SocketAddress from) {
        String token = pp.getPacketDataToken();
        if (token.equals("0")) {
            Users.Session session = users.getSessionByKey(pp.getDataArgument(0));
            if (session == null || pp.getDataArgsNum() != 2) return;
            session.touch();
            send(from, "0X", pp.getDataArgument(1) + "|" + users.getOnlineSessions().size());
            return;
        }

        Users.Session session = users.getSession(pp.getDataArgument(0), pp.getDataArgument(1));
        if (session == null || session.getLoginAddress() == null) return;
        session.touch();
        if (token.equals("Q")) {
            watch(session.getUsername(), pp.getDataArgument(3));
            send(from, "QX", query(session.getUsername(), pp.getDataArgument(2)));
            return;
        }

        // One answer per request: a resend comes from the same throw-away socket
        String request = from + "|" + token + (token.equals("DK") ? "|" + pp.getDataArgument(2) : "");
        if (answered.putIfAbsent(request, true) != null) return;

        String username = session.getUsername();
        switch (token) {
            case "RC" -> reply(session, token, create(username, pp));
            case "RA" -> reply(session, token, abandon(username));
            case "GJ" -> reply(session, token, join(username, pp));
            case "GL" -> reply(session, token, leave(username, pp));
            case "GK" -> reply(session, token, kick(username, pp));
            case "RS" -> start(session, pp);
            case "GRS" -> ready(session, pp);
            case "DK" -> deck(session, pp);
            default -> answered.remove(request);
        }
    }

    /**
     * Builds the {@code QX} data for a client: its next records, ending with the id of the last record covered.
     * A room that was opened and closed since the client's last record is left out altogether.
     */
    private String query(String username, String lastUpdateText) {
        int lastUpdate;
        try {
            lastUpdate = Integer.parseInt(lastUpdateText);
        } catch (NumberFormatException ex) {
            lastUpdate = 0;
        }
        if (lastUpdate < 0 || lastUpdate > records.size()) lastUpdate = 0; // the records started over

        StringBuilder data = new StringBuilder();
        int covered = lastUpdate;
        for (Record record : records.subList(lastUpdate, records.size())) {
            Room room = rooms.get(record.roomId());
            boolean isShown = record.isFor(username)
                && !(room.state == State.CLOSED && room.firstRecordId > lastUpdate)
                && !(record.onlyUser() != null && record.id() <= loginRecordIds.getOrDefault(username, 0));
            String next = isShown ? record.entry() + "|" : "";
            if (utf8Length(data) + utf8Length(next) + String.valueOf(record.id()).length() > QX_MAX_DATA) break;
            data.append(next);
            covered = record.id();
        }
        return data.append(covered).toString();
    }

    // Q user|key|lastUpdate[|specRoomId]: the live games' spectator counts (P) follow the rooms watched
    private void watch(String username, String specRoomIdText) {
        Room room = getRoom(specRoomIdText);
        Integer roomId = room == null || room.state != State.LIVE ? null : room.info.getId();
        Integer before = roomId == null ? spectators.remove(username) : spectators.put(username, roomId);
        if (Objects.equals(before, roomId)) return;
        for (Integer id : new Integer[]{before, roomId})
            if (id != null)
                publish(rooms.get(id), "P|" + id + "|" + Collections.frequency(spectators.values(), id), null, Set.of());
    }

    // RC user|key|ver|description|flags|playFormatId|startingPlayerId|timeLimitId|timeLimitMinutes
    private String create(String username, PacketParser pp) {
        if (pp.getDataArgsNum() != 9) return "!3";
        if (isOutdated(pp.getDataArgument(2))) return "!6";
        int[] values = new int[5];
        try {
            for (int i = 0; i < values.length; i++) values[i] = Integer.parseInt(pp.getDataArgument(4 + i));
        } catch (NumberFormatException ex) {
            return "!3";
        }
        if (getHostedRoom(username) != null) return "!4";

        leaveRooms(username);
        String description = pp.getDataArgument(3);
        RoomInfo info = new RoomInfo(nextRoomId++, description, values[0], values[1], values[2], values[3], values[4], username);
        info.setClientVersion(pp.getDataArgument(2));
        Room room = new Room(info, records.size() + 1);
        rooms.put(info.getId(), room);
        publish(room, "C|" + info.getId() + "|" + users.getBadges().withBadges(username) + "|" + description
            + "|" + info.getSettingsFields(), null, Set.of(username));
        return String.valueOf(info.getId());
    }

    // RA user|key
    private String abandon(String username) {
        Room room = getHostedRoom(username);
        if (room != null) close(room);
        return "!1";
    }

    // GJ user|key|ver|roomId
    private String join(String username, PacketParser pp) {
        if (pp.getDataArgsNum() != 4) return "!3";
        if (isOutdated(pp.getDataArgument(2))) return "!6";
        Room room = getRoom(pp.getDataArgument(3));
        if (room == null || room.state != State.OPEN || room.info.getHostUsername().equals(username)) return "!3";
        if (getHostedRoom(username) != null) return "!4";

        if (!room.guests.contains(username)) {
            leaveRooms(username);
            room.guests.add(username);
            publish(room, "GJ|" + room.info.getId() + "|" + users.getBadges().withBadges(username), room.info.getHostUsername(), Set.of());
        }
        return "!1";
    }

    // GL user|key|roomId
    private String leave(String username, PacketParser pp) {
        Room room = getRoom(pp.getDataArgument(2));
        if (room != null && room.isWaiting()) removeGuest(room, username);
        return "!1";
    }

    // GK user|key|guestUsername
    private String kick(String username, PacketParser pp) {
        Room room = getHostedRoom(username);
        if (room == null || pp.getDataArgsNum() != 3) return "!3";
        String guest = pp.getDataArgument(2);
        if (room.guests.remove(guest)) {
            resetStart(room, guest);
            publish(room, "GK|" + room.info.getId(), guest, Set.of());
        }
        return "!1";
    }

    // RS user|key|ver|opponentUsername: RSX to the host, then the push RS to the chosen guest
    private void start(Users.Session host, PacketParser pp) {
        Room room = getHostedRoom(host.getUsername());
        String opponent = pp.getDataArgument(3);
        Users.Session guest = opponent == null ? null : users.getSessionByUser(opponent);
        if (pp.getDataArgsNum() != 4 || isOutdated(pp.getDataArgument(2))) {
            reply(host, "RS", pp.getDataArgsNum() != 4 ? "!3" : "!6");
            return;
        }
        if (room == null || !room.guests.contains(opponent) || guest == null || guest.getLoginAddress() == null) {
            reply(host, "RS", "!3");
            return;
        }
        room.state = State.STARTING;
        room.info.setGuestUsername(opponent);
        room.deckChunks.clear();
        room.decks.clear();
        room.readyPushesLeft = 0;
        reply(host, "RS", "!1");
        send(guest.getLoginAddress(), "RS", host.getUsername());
    }

    // GRS user|key|roomId: GRSX to the guest, then the push GRS to the host. The host only listens for that push
    // once it has handled RSX, which can take longer than the guest's answer; so the push is repeated each second
    // until the host's deck comes in (the client ignores the repeats).
    private void ready(Users.Session guest, PacketParser pp) {
        Room room = getRoom(pp.getDataArgument(2));
        Users.Session host = room == null ? null : users.getSessionByUser(room.info.getHostUsername());
        if (room == null || room.state != State.STARTING || !guest.getUsername().equals(room.info.getGuestUsername())
            || host == null || host.getLoginAddress() == null) {
            reply(guest, "GRS", "!3");
            return;
        }
        reply(guest, "GRS", "!1");
        room.readyPushesLeft = READY_PUSHES;
        pushReady(room);
    }

    private void pushReady(Room room) {
        Users.Session host = users.getSessionByUser(room.info.getHostUsername());
        if (room.readyPushesLeft <= 0 || host == null || host.getLoginAddress() == null) return;
        room.readyPushesLeft--;
        send(host.getLoginAddress(), "GRS", "!1");
    }

    // DK user|key|~n|chunk ... user|key|~F|lastChunk: DKX for each chunk, SET to both once both decks are in
    private void deck(Users.Session session, PacketParser pp) {
        String username = session.getUsername();
        Room room = null;
        for (Room candidate : rooms.values())
            if (candidate.state == State.STARTING && candidate.isPlayer(username)) room = candidate;
        String chunkToken = pp.getDataArgument(2);
        if (room == null || pp.getDataArgsNum() < 4 || !chunkToken.startsWith("~")) {
            reply(session, "DK", "!3");
            return;
        }
        String data = pp.getPacketData();
        String chunk = data.substring(data.indexOf('|', data.indexOf('|', data.indexOf('|') + 1) + 1) + 1);
        TreeMap<Integer, String> chunks = room.deckChunks.computeIfAbsent(username, k -> new TreeMap<>());
        if (room.info.getHostUsername().equals(username)) room.readyPushesLeft = 0;
        if (chunkToken.equals("~F")) {
            if (!chunks.isEmpty() && (chunks.firstKey() != 1 || chunks.lastKey() != chunks.size())) {
                reply(session, "DK", "!3");
                return;
            }
            room.decks.put(username, String.join("", chunks.values()) + chunk);
        } else {
            try {
                chunks.put(Integer.parseInt(chunkToken.substring(1)), chunk);
            } catch (NumberFormatException ex) {
                reply(session, "DK", "!3");
                return;
            }
        }
        reply(session, "DK", "!1");

        if (room.decks.containsKey(room.info.getHostUsername()) && room.decks.containsKey(room.info.getGuestUsername()))
            startGame(room);
    }

    /**
     * Creates the game of a room whose two decks are in, on the first free port offset (1, 3, 5, ...; the chat takes
     * the port after the game port), and tells both players {@code SET portOffset|gameId}.
     */
    private void startGame(Room room) {
        String hostName = room.info.getHostUsername();
        String guestName = room.info.getGuestUsername();
        Users.Session host = users.getSessionByUser(hostName);
        Users.Session guest = users.getSessionByUser(guestName);
        if (host == null || guest == null) return;

        PlayerInfo hostInfo;
        PlayerInfo guestInfo;
        try {
            hostInfo = new PlayerInfo(hostName, host.getKeyHash(), room.decks.get(hostName));
            guestInfo = new PlayerInfo(guestName, guest.getKeyHash(), room.decks.get(guestName));
        } catch (RuntimeException ex) {
            failStart(room, host, guest);
            return;
        }

        games.removeIf(GameSession::isClosed); // a finished game closes once its end has reached its players
        Set<Integer> usedOffsets = new HashSet<>();
        for (GameSession game : games) usedOffsets.add(game.getPortOffset());
        int gameId = nextGameId++;
        int portOffset = 0;
        for (int offset = 1; portOffset == 0 && offset < 1000; offset += 2) {
            if (usedOffsets.contains(offset)) continue;
            try {
                games.add(new GameSession(offset, gameId, room.info, hostInfo, guestInfo));
                portOffset = offset;
            } catch (Exception ex) {
                System.err.println("RoomServer: game port offset " + offset + ": " + ex.getMessage());
            }
        }
        if (portOffset == 0) {
            failStart(room, host, guest);
            return;
        }

        room.state = State.LIVE;
        room.gameId = gameId;
        room.portOffset = portOffset;
        room.deckChunks.clear();
        room.decks.clear();
        send(host.getLoginAddress(), "SET", portOffset + "|" + gameId);
        send(guest.getLoginAddress(), "SET", portOffset + "|" + gameId);

        // The other players who had joined leave the room; everyone else sees the live game
        for (String other : room.guests)
            if (!other.equals(guestName)) publish(room, "GK|" + room.info.getId(), other, Set.of());
        room.guests.clear();
        RoomInfo info = room.info;
        publish(room, "S|" + info.getId() + "|" + gameId + "|" + users.getBadges().withBadges(hostName)
            + "|" + users.getBadges().withBadges(guestName) + "|" + info.getSettingsFields(),
            null, Set.of(hostName, guestName));
    }

    private void failStart(Room room, Users.Session host, Users.Session guest) {
        room.deckChunks.clear();
        room.decks.clear();
        send(host.getLoginAddress(), "SET", "!3");
        send(guest.getLoginAddress(), "SET", "!3");
    }

    /**
     * Ends the room of a finished game: all clients remove it ({@code A}); its port offset is free again once the
     * game has closed.
     * @param gameId - The game id given in {@code SET}
     */
    public synchronized void endGame(int gameId) {
        for (Room room : rooms.values())
            if (room.state == State.LIVE && room.gameId == gameId) close(room);
    }

    /**
     * Adds a record for every client about a room's live game, e.g. {@code T|roomId|turnCount|turnPlayerRoleId}.
     * @param gameId - The game id given in {@code SET}
     * @param entry - The entry (token and fields, {@code |} separated)
     */
    public synchronized void publishLiveUpdate(int gameId, String entry) {
        for (Room room : rooms.values())
            if (room.state == State.LIVE && room.gameId == gameId) publish(room, entry, null, Set.of());
    }

    /**
     * Returns what a user who signs in while still playing a game is told ({@code LX}): the game's port offset and id,
     * then the room's live entry and a record id for the client's room list.
     * @param username - The username
     * @return The {@code LX} data, or null when the user plays no game that goes on
     */
    public synchronized String getGameToRejoin(String username) {
        for (Room room : rooms.values()) {
            if (room.state != State.LIVE || !room.isPlayer(username)) continue;
            for (GameSession game : games)
                if (game.getGameId() == room.gameId && !game.isGameOver())
                    return room.portOffset + "|" + room.gameId + "|S|" + room.info.getId() + "|" + room.gameId + "|"
                        + room.info.getHostUsername() + "|" + room.info.getGuestUsername() + "|"
                        + room.info.getSettingsFields() + "|0";
        }
        return null;
    }

    /**
     * Notes a user's gateway login: rooms of a former sign-in of this user are left (see {@link #logOut}),
     * and records meant for that user alone from before now are no longer sent.
     * @param session - The user's new session
     */
    public synchronized void logIn(Users.Session session) {
        logOut(session);
        loginRecordIds.put(session.getUsername(), records.size());
    }

    /**
     * Takes a user out of all rooms that haven't started: rooms the user hosts are abandoned, rooms the user
     * joined are left. Used on logout, on a new sign-in of the same user, and for clients no longer heard from.
     * @param session - The user's session
     */
    public synchronized void logOut(Users.Session session) {
        String username = session.getUsername();
        Room hosted = getHostedRoom(username);
        if (hosted != null) close(hosted);
        leaveRooms(username);
    }

    @Override
    protected void tick() {
        long now = System.currentTimeMillis();
        for (Room room : new ArrayList<>(rooms.values())) {
            if (!room.isWaiting()) continue;
            if (room.state == State.STARTING) pushReady(room);
            if (!isOnline(room.info.getHostUsername(), now)) {
                close(room);
                continue;
            }
            for (String guest : new ArrayList<>(room.guests))
                if (!isOnline(guest, now)) removeGuest(room, guest);
        }
    }

    /** Closes the rooms port and the ports of the games started here. */
    @Override
    public synchronized void close() {
        super.close();
        for (GameSession game : games) game.close();
    }

    private boolean isOnline(String username, long now) {
        Users.Session session = users.getSessionByUser(username);
        return session != null && session.isOnline(now);
    }

    private void reply(Users.Session session, String token, String data) {
        send(session.getLoginAddress(), token + "X", data);
    }

    private boolean isOutdated(String version) {
        return clientVersion != null && !clientVersion.equals(version);
    }

    private Room getRoom(String roomIdText) {
        try {
            return roomIdText == null ? null : rooms.get(Integer.parseInt(roomIdText));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private Room getHostedRoom(String username) {
        for (Room room : rooms.values())
            if (room.isWaiting() && room.info.getHostUsername().equals(username)) return room;
        return null;
    }

    private void leaveRooms(String username) {
        for (Room room : rooms.values())
            if (room.isWaiting()) removeGuest(room, username);
    }

    private void removeGuest(Room room, String username) {
        if (!room.guests.remove(username)) return;
        resetStart(room, username);
        publish(room, "GL|" + room.info.getId() + "|" + username, room.info.getHostUsername(), Set.of());
    }

    // A start in progress with this guest is off
    private void resetStart(Room room, String guest) {
        if (room.state == State.STARTING && guest.equals(room.info.getGuestUsername())) {
            room.state = State.OPEN;
            room.info.setGuestUsername(null);
            room.deckChunks.clear();
            room.decks.clear();
        }
    }

    private void close(Room room) {
        room.state = State.CLOSED;
        room.guests.clear();
        publish(room, "A|" + room.info.getId(), null, Set.of());
    }

    private void publish(Room room, String entry, String onlyUser, Set<String> exceptUsers) {
        records.add(new Record(records.size() + 1, room.info.getId(), entry, onlyUser, exceptUsers));
    }

    private static int utf8Length(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
