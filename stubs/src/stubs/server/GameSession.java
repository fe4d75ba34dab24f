/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.core.Game.GamePlayerRole;
import open.batoru.networking.PacketParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * One game on the stand-in server: the game port {@code 42007+offset} (UDP) and its chat on the next port.
 * The two clients' rules engines run in lockstep; this session answers what they ask ({@code RQ}, {@code RQDINFO})
 * from a plain mirror of the hidden information ({@link GameMirror}), answers one client's requests with the other
 * client's choices, and relays the idle actions. Every answer is computed once per order and perspective; repeated
 * requests get the cached copy. Everything the clients consume is written to the game's replays
 * ({@link ReplayRecorder}), whose checksums the game's end and a reconnect give out. Once the end has reached both
 * players (or a player is gone), the session closes its ports for the next game.
 */
public final class GameSession {

    /** The system property naming the address the game's sockets bind to (default 127.0.0.1). */
    public static final String ADDRESS_PROPERTY = "stubs.server.address";
    /** The first game port; a game uses {@code GAME_PORT + portOffset}. */
    public static final int GAME_PORT = 42007;
    /** After this long without a heartbeat a player counts as disconnected (the client's own limit). */
    static final long HEARTBEAT_LOST_MILLIS = 3000;
    /** The seconds a disconnected player has to come back before the opponent wins. */
    static final int DISCONNECT_SECONDS = 120;
    /**
     * The seconds the game ends before the disconnect timer the opponent is told: its countdown ticks at once and
     * then asks for its replay, which is there only once the game has ended here.
     */
    static final int DISCONNECT_LEAD_SECONDS = 2;
    /** The seconds an {@code XT} adds to the disconnect timer (as the client adds locally). */
    static final int EXTEND_SECONDS = 60;

    private static final Set<String> IDLE_TOKENS = Set.of("SIGNI", "PASS", "ATK", "SPELL", "ACTLRIG", "ACT",
            "ENDCUT", "RET", "GROW");
    private static final Set<String> CHOICE_TOKENS = Set.of("SELC", "SELCH", "SELZ", "SELA", "PLCH", "PAY",
            "EXCEED", "SEARCH");

    private final int portOffset;
    private final int gameId;
    private final RoomInfo room;
    private final Map<GamePlayerRole, PlayerInfo> players = new EnumMap<>(GamePlayerRole.class);
    private final GameMirror mirror;
    private final ReplayRecorder recorder;
    private final DatagramSocket socket;
    private final ChatServer chat;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stub-game-timer");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<GamePlayerRole, SocketAddress> endpoints = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, Long> lastHeartbeats = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, Long> disconnectEnds = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, Integer> timers = new EnumMap<>(GamePlayerRole.class);
    private int gameTimer;

    /** Answers already computed, by {@code role|order|what}. */
    private final Map<String, String[]> answers = new HashMap<>();
    /** Requests that wait for the other player, by {@code role|order|class}. */
    private final Map<String, Request> waiting = new LinkedHashMap<>();
    /** Choices, by {@code order|role}: the token and the fields after the order id. */
    private final Map<String, Choice> choices = new HashMap<>();
    /** Results shared by both perspectives, by {@code order|class}. */
    private final Map<String, Object> events = new HashMap<>();
    /** Answers as the spectators get them where they name cards otherwise than a player's answer, by {@code order|class}. */
    private final Map<String, String> neutralAnswers = new HashMap<>();
    /** The idle action taken at each order. */
    private final Map<Integer, Choice> idleActions = new HashMap<>();
    /** Pushes not yet confirmed by {@code RRX}, by {@code role|order|token}. */
    private final Map<String, Push> pushes = new LinkedHashMap<>();
    private final Map<GamePlayerRole, List<Integer>> mulligans = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, String> openLRIGAnswers = new EnumMap<>(GamePlayerRole.class);
    private final Map<GamePlayerRole, String> openHandAnswers = new EnumMap<>(GamePlayerRole.class);
    /** The players the game's end has reached: a {@code GGX} sent, a {@code GG} confirmed, an end request answered. */
    private final Set<GamePlayerRole> endReached = EnumSet.noneOf(GamePlayerRole.class);

    private GamePlayerRole lastAttacker;
    private int lastOrder;
    private long gameStartMillis;
    private boolean gameOver;
    private Map<GamePlayerRole, String> replayChecksums;
    private volatile boolean closed;

    /**
     * A choice or idle action one player sent.
     * @param role - The player who sent it
     * @param token - The packet token
     * @param fields - The data fields after the key and order id
     */
    record Choice(GamePlayerRole role, String token, List<String> fields) {}

    /**
     * An {@code RQ} that waits for the other player.
     * @param role - The player who asked
     * @param order - The order id
     * @param className - The requesting action's class name
     */
    record Request(GamePlayerRole role, int order, String className) {}

    /**
     * A packet pushed to a player and resent until that player confirms it.
     * @param to - The receiving player
     * @param token - The packet token
     * @param data - The packet data
     */
    record Push(GamePlayerRole to, String token, String data) {}

    /**
     * Opens the game port {@code 42007+portOffset} and the chat on the next port, and runs the game.
     * @param portOffset - The game's port offset (not 0)
     * @param gameId - The game id
     * @param room - The room the game is played in
     * @param host - The host and the host's deck
     * @param guest - The guest and the guest's deck
     * @throws UncheckedIOException if a port cannot be opened
     */
    public GameSession(int portOffset, int gameId, RoomInfo room, PlayerInfo host, PlayerInfo guest) {
        this(portOffset, gameId, room, host, guest, new Random());
    }

    /**
     * Opens the game with a given source of randomness (shuffles and the random first player).
     * @param portOffset - The game's port offset (not 0)
     * @param gameId - The game id
     * @param room - The room the game is played in
     * @param host - The host and the host's deck
     * @param guest - The guest and the guest's deck
     * @param random - The source of every random decision of this game
     * @throws UncheckedIOException if a port cannot be opened
     */
    public GameSession(int portOffset, int gameId, RoomInfo room, PlayerInfo host, PlayerInfo guest, Random random) {
        this.portOffset = portOffset;
        this.gameId = gameId;
        this.room = room;
        players.put(GamePlayerRole.HOST, host);
        players.put(GamePlayerRole.GUEST, guest);
        mirror = new GameMirror(host.getImageSets(), guest.getImageSets(),
                GameMirror.chooseFirstPlayer(room.getStartingPlayerId(), random), random);
        recorder = new ReplayRecorder(null, room.getClientVersion(), gameId, room.getPlayFormatId(), host.getUsername(),
                guest.getUsername(), Instant.now().getEpochSecond());
        prepareGameStart();

        int limit = room.getTimeLimitMinutes() * 60;
        timers.put(GamePlayerRole.HOST, limit);
        timers.put(GamePlayerRole.GUEST, limit);
        gameTimer = limit;

        try {
            InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, "127.0.0.1"));
            socket = new DatagramSocket(new InetSocketAddress(address, GAME_PORT + portOffset));
            chat = new ChatServer(new InetSocketAddress(address, GAME_PORT + portOffset + 1), this);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        chat.start();

        Thread receiver = new Thread(this::receiveLoop, "stub-game-" + gameId);
        receiver.setDaemon(true);
        receiver.start();
        scheduler.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        scheduler.scheduleAtFixedRate(this::watch, 500, 500, TimeUnit.MILLISECONDS);
    }

    /** @return The game id */
    public int getGameId() {
        return gameId;
    }

    /** @return The game's port offset */
    public int getPortOffset() {
        return portOffset;
    }

    /** @return Whether the game has ended (damage, surrender, timer or disconnect) */
    public synchronized boolean isGameOver() {
        return gameOver;
    }

    /** @return Whether the game port and the chat are closed */
    public boolean isClosed() {
        return closed;
    }

    /** Closes the chat and then the game port, so that a free game port has a free chat port after it. */
    public void close() {
        closed = true;
        scheduler.shutdownNow();
        try {
            chat.stop(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        socket.close();
    }

    /**
     * Returns the player that logged in with a key hash.
     * @param keyHash - The key hash
     * @return The player's role, or null for a key not of this game
     */
    GamePlayerRole getRoleByKey(String keyHash) {
        // a player who signed in again (to reconnect) comes with the key of the new sign-in
        Users.Session session = StubServer.getInstance() == null ? null
                : StubServer.getInstance().getUsers().getSessionByKey(keyHash);
        for (Map.Entry<GamePlayerRole, PlayerInfo> entry : players.entrySet())
            if (entry.getValue().getKeyHash().equals(keyHash)
                    || session != null && session.getUsername().equals(entry.getValue().getUsername())) return entry.getKey();
        return null;
    }

    /**
     * Returns a player's username.
     * @param role - The player
     * @return The username
     */
    String getUsername(GamePlayerRole role) {
        return players.get(role).getUsername();
    }

    /** @return The game time in seconds, counted from the end of the mulligan */
    synchronized long getGameSeconds() {
        return gameStartMillis == 0 ? 0 : (System.currentTimeMillis() - gameStartMillis) / 1000;
    }

    // Game start (orders 1 and 2 are the same whatever happens: computed before anyone asks)

    private void prepareGameStart() {
        for (GamePlayerRole role : GamePlayerRole.values()) {
            GameMirror.Side own = mirror.side(role);
            GameMirror.Side op = mirror.side(GamePlayerRole.getOpponentRole(role));
            StringJoiner data = new StringJoiner("|");
            data.add("1").add(String.valueOf(op.getLRIGDeck().size()));
            for (int id : own.getLRIGDeck()) data.add(own.shortSpec(id));
            data.add(own.getAssists().isEmpty() ? "0" : "1").add(op.getAssists().isEmpty() ? "0" : "1")
                    .add(String.valueOf(mirror.getFirstPlayer().getId()));
            openLRIGAnswers.put(role, data.toString());
        }
        for (GamePlayerRole role : GamePlayerRole.values()) {
            GameMirror.Side own = mirror.side(role);
            own.openLRIG();
            StringJoiner data = new StringJoiner("|");
            data.add("2");
            for (int id : own.draw(5)) data.add(own.shortSpec(id));
            openHandAnswers.put(role, data.toString());
        }
    }

    // Network

    private void receiveLoop() {
        while (!closed) {
            DatagramPacket packet = Packets.newReceivePacket();
            try {
                socket.receive(packet);
            } catch (IOException ex) {
                if (closed) return;
                continue;
            }
            PacketParser pp = Packets.parse(packet);
            if (pp == null) continue;
            try {
                handle(pp, packet.getSocketAddress());
            } catch (RuntimeException ex) {
                System.err.println("[game " + gameId + "] " + pp.getPacketContent() + ": " + ex);
            }
        }
    }

    private void send(SocketAddress to, String token, String data) {
        if (to != null && !closed) Packets.send(socket, to, token, data);
    }

    private synchronized void handle(PacketParser pp, SocketAddress from) {
        String token = pp.getPacketDataToken();
        GamePlayerRole role = getRoleByKey(pp.getDataArgument(0));
        if (role == null) return;

        switch (token) {
            case "C" -> {
                endpoints.put(role, from);
                send(from, "CX", "!1");
                retryWaiting();
            }
            case "RC" -> {
                endpoints.put(role, from);
                send(from, "RCX", gameOver ? "!3" : recorder.snapshot(role));
            }
            case "0" -> onHeartbeat(role, pp, from);
            case "RRX" -> {
                pushes.keySet().removeIf(key -> key.startsWith(role + "|" + pp.getDataArgument(1) + "|"));
                if (gameOver && pushes.keySet().stream().noneMatch(key -> key.startsWith(role + "|"))) endReached.add(role);
            }
            case "GG" -> onSurrender(role, from);
            case "XT" -> onExtend(role, from);
            case "RQ" -> onRequest(role, orderOf(pp), pp.getDataArgument(2), from);
            case "RQDINFO" -> onDeckInfo(role, orderOf(pp), Integer.parseInt(pp.getDataArgument(2)), from);
            default -> {
                if (CHOICE_TOKENS.contains(token)) onChoice(role, token, orderOf(pp), fieldsOf(pp), from);
                else if (IDLE_TOKENS.contains(token)) onIdle(role, token, orderOf(pp), fieldsOf(pp), from);
            }
        }
    }

    private int orderOf(PacketParser pp) {
        int order = Integer.parseInt(pp.getDataArgument(1));
        lastOrder = Math.max(lastOrder, order);
        return order;
    }

    private static List<String> fieldsOf(PacketParser pp) {
        List<String> fields = new ArrayList<>();
        for (int i = 2; i < pp.getDataArgsNum(); i++) fields.add(pp.getDataArgument(i));
        return fields;
    }

    // Heartbeats, timers, disconnects

    private void onHeartbeat(GamePlayerRole role, PacketParser pp, SocketAddress from) {
        if (endpoints.get(role) == null) endpoints.put(role, from);
        Long last = lastHeartbeats.put(role, System.currentTimeMillis());
        if (disconnectEnds.remove(role) != null && !gameOver) {
            recorder.reconnect(role, (System.currentTimeMillis() - last) / 1000);
            push(GamePlayerRole.getOpponentRole(role), "RC", String.valueOf(lastOrder));
        }

        String data = pp.getDataArgument(1);
        switch (room.getTimeLimitId()) {
            case 1, 2 -> data += "|" + timers.get(GamePlayerRole.HOST) + "|" + timers.get(GamePlayerRole.GUEST);
            case 3 -> data += "|" + gameTimer;
            default -> { }
        }
        send(from, "0X", data);
    }

    private synchronized void tick() {
        if (gameOver || mirror.getTurnPlayer() == null || room.getTimeLimitId() == 0) return;
        if (room.getTimeLimitId() == 3) {
            if (gameTimer > 0 && --gameTimer == 0) endGame(null, "-2");
            return;
        }
        GamePlayerRole turnPlayer = mirror.getTurnPlayer();
        int left = timers.get(turnPlayer) - 1;
        timers.put(turnPlayer, Math.max(left, 0));
        if (left == 0) endGame(GamePlayerRole.getOpponentRole(turnPlayer), "-2");
    }

    private synchronized void watch() {
        if (gameOver && Arrays.stream(GamePlayerRole.values())
                .allMatch(role -> endReached.contains(role) || disconnectEnds.containsKey(role))) {
            CompletableFuture.runAsync(this::close); // out of this lock and timer: the chat's goodbyes ask for the game time
            return;
        }
        long now = System.currentTimeMillis();
        for (GamePlayerRole role : GamePlayerRole.values()) {
            Long last = lastHeartbeats.get(role);
            if (gameOver || last == null) continue;
            Long end = disconnectEnds.get(role);
            if (end == null && now - last >= HEARTBEAT_LOST_MILLIS) {
                long endSecond = Instant.now().getEpochSecond() + DISCONNECT_SECONDS;
                disconnectEnds.put(role, endSecond);
                recorder.disconnect(role, endSecond);
                push(GamePlayerRole.getOpponentRole(role), "DC", lastOrder + "|" + endSecond);
            } else if (end != null && Instant.now().getEpochSecond() >= end - DISCONNECT_LEAD_SECONDS) {
                endGame(GamePlayerRole.getOpponentRole(role), "-3");
            }
        }
        for (Push push : pushes.values()) send(endpoints.get(push.to()), push.token(), push.data());
    }

    private void onExtend(GamePlayerRole role, SocketAddress from) {
        GamePlayerRole opponent = GamePlayerRole.getOpponentRole(role);
        Long end = disconnectEnds.get(opponent);
        if (end == null || gameOver) {
            send(from, "XTX", "!4");
            return;
        }
        disconnectEnds.put(opponent, end + EXTEND_SECONDS);
        send(from, "XTX", "!1");
    }

    private void onSurrender(GamePlayerRole role, SocketAddress from) {
        GamePlayerRole opponent = GamePlayerRole.getOpponentRole(role);
        if (!gameOver) {
            finish(opponent, ReplayRecorder.EndReason.SURRENDER, "1");
            push(opponent, "GG", lastOrder + "|" + replayChecksums.get(opponent) + "|1|1");
        }
        send(from, "GGX", "!1|" + replayChecksums.get(role));
        endReached.add(role);
    }

    /**
     * Ends the game by a timer or a disconnect and tells both players.
     * @param winner - The winner, or null for no result
     * @param reason - The client's reason code (-2 timer, -3 disconnect)
     */
    private void endGame(GamePlayerRole winner, String reason) {
        finish(winner, reason.equals("-2") ? ReplayRecorder.EndReason.TIME_LIMIT : ReplayRecorder.EndReason.DISCONNECT,
                reason);
        for (GamePlayerRole role : GamePlayerRole.values()) {
            String win = winner == null ? "2" : winner == role ? "1" : "0";
            push(role, "GG", lastOrder + "|" + replayChecksums.get(role) + "|" + win + "|" + reason);
        }
    }

    /**
     * Ends the game once, stores its replays and adds it to the finished games ({@link GameHistory}).
     * @param winner - The winner, or null for no result
     * @param reason - Why the game ended
     * @param ggReason - The reason field of the {@code GG} push that ends it, or null for an end by the rules
     */
    private void finish(GamePlayerRole winner, ReplayRecorder.EndReason reason, String ggReason) {
        gameOver = true;
        if (replayChecksums == null) {
            ReplayRecorder.Info info = ReplayRecorder.Info.of(mirror);
            replayChecksums = recorder.finish(info, winner, reason, ggReason);
            for (GamePlayerRole role : GamePlayerRole.values()) // the disconnect screen asks for it by game and key
                recorder.copy(replayChecksums.get(role), "private-" + gameId + "-" + players.get(role).getKeyHash());
            GameHistory.add(gameId, room, info.hostLRIGs().getFirst(), info.guestLRIGs().getFirst(), winner, info.turns());
            if (StubServer.getInstance() != null) // the finished game leaves the rooms' live list
                StubServer.getInstance().getRoomServer().endGame(gameId);
        }
    }

    private void push(GamePlayerRole to, String token, String data) {
        String order = data.split("\\|", 2)[0];
        pushes.put(to + "|" + order + "|" + token, new Push(to, token, data));
        send(endpoints.get(to), token, data);
    }

    // Requests

    private void onRequest(GamePlayerRole role, int order, String className, SocketAddress from) {
        String key = role + "|" + order + "|" + className;
        String[] answer = answers.get(key);
        if (answer == null) {
            String data = answer(role, order, className);
            if (data == null) {
                waiting.put(key, new Request(role, order, className));
                recorder.waiting(order);
                return;
            }
            waiting.remove(key);
            recorder.answer(role, order, className, data, neutralAnswers.getOrDefault(order + "|" + className, data));
            answer = new String[]{"RQX", data};
            answers.put(key, answer);
        }
        send(from, answer[0], answer[1]);
    }

    private void retryWaiting() {
        for (Request request : List.copyOf(waiting.values())) {
            SocketAddress to = endpoints.get(request.role());
            if (to != null) onRequest(request.role(), request.order(), request.className(), to);
        }
    }

    /**
     * Computes the answer to one {@code RQ}, or null while it depends on what the other player has not sent yet.
     */
    private String answer(GamePlayerRole role, int order, String className) {
        GamePlayerRole opponent = GamePlayerRole.getOpponentRole(role);
        Choice choice = choices.get(order + "|" + opponent);
        String n = String.valueOf(order);
        return switch (className) {
            case "ActionOpenLRIG" -> endpoints.size() < 2 ? null : openLRIGAnswers.get(role);
            case "ActionOpenHand" -> openHandAnswers.get(role);
            case "ActionDraw" -> answerDraw(role, order);
            case "ActionCrush" -> answerCrush(order);
            case "ActionGrow" -> answerGrow(role, order);
            case "ActionTrash" -> answerTrash(role, order);
            case "ActionGameEnd" -> {
                // the player who took the last attack's damage lost
                finish(lastAttacker, ReplayRecorder.EndReason.NORMAL, null);
                endReached.add(role);
                yield n + "|" + replayChecksums.get(role);
            }
            case "ActionEnerCharge" -> choice == null ? null : n + "|" + moveChosen(choice, 1, GameMirror.Side::getEner)[role.getId()];
            case "ActionDiscard" -> choice == null ? null : n + "|" + moveChosen(choice, -1, GameMirror.Side::getTrash)[role.getId()];
            case "ActionPlayerChoiceCard", "ActionPlayerChoiceCardSearch" ->
                    choice == null ? null : n + "|" + expandChoice(choice);
            case "ActionEnerPay" -> choice == null ? null : n + "|" + payEner(choice, 0);
            case "ActionPlayerChoiceInteger", "ActionPlayerChoiceMode", "ActionPlayerChoiceString",
                 "ActionPlayerChoiceZone", "ActionEffectDecideLifeBurst", "ActionEffectWaitReorder", "ActionExceed" ->
                    choice == null ? null : n + "|" + String.join("|", choice.fields());
            default -> {
                if (!waiting.containsKey(role + "|" + order + "|" + className))
                    System.err.println("[game " + gameId + "] no answer for RQ " + className + " at " + order);
                yield null;
            }
        };
    }

    private String answerDraw(GamePlayerRole role, int order) {
        String key = order + "|ActionDraw";
        if (!events.containsKey(key)) {
            int count = mirror.startNextTurn();
            if (StubServer.getInstance() != null) // the live entry's turn count, which spectating needs
                StubServer.getInstance().getRoomServer().publishLiveUpdate(gameId, "T|" + room.getId() + "|"
                        + mirror.getTurn() + "|" + mirror.getTurnPlayer().getId());
            if (room.getTimeLimitId() == 1) timers.put(mirror.getTurnPlayer(), room.getTimeLimitMinutes() * 60);
            events.put(key, mirror.side(mirror.getTurnPlayer()).draw(count));
        }
        @SuppressWarnings("unchecked")
        List<Integer> drawn = (List<Integer>) events.get(key);
        if (role != mirror.getTurnPlayer()) return order + "|~" + drawn.size();
        if (drawn.isEmpty()) return order + "|0";
        StringJoiner data = new StringJoiner("|");
        data.add(String.valueOf(order));
        for (int id : drawn) data.add(mirror.side(role).shortSpec(id));
        return data.toString();
    }

    private String answerCrush(int order) {
        String key = order + "|ActionCrush";
        if (!events.containsKey(key)) {
            GamePlayerRole attacker = lastAttacker != null ? lastAttacker : mirror.getTurnPlayer();
            if (attacker == null) return order + "|0";
            GameMirror.Side crushed = mirror.side(GamePlayerRole.getOpponentRole(attacker));
            int id = crushed.crush();
            events.put(key, order + "|" + (id == 0 ? "0" : crushed.shortSpec(id)));
        }
        return (String) events.get(key);
    }

    private String answerGrow(GamePlayerRole role, int order) {
        String key = order + "|ActionGrow";
        if (!events.containsKey(key)) {
            GamePlayerRole grower = role == mirror.getTurnPlayer() ? role : GamePlayerRole.getOpponentRole(role);
            GameMirror.Side side = mirror.side(grower);
            Choice pay = choices.get(order + "|" + grower);
            boolean levelZero = side.getCurrentLRIG() == side.getCenter();
            if (pay == null && !levelZero) return null;

            int target = side.findGrowTarget();
            if (target == 0 || (pay != null && (pay.fields().isEmpty() || pay.fields().getFirst().equals("!1")))) {
                events.put(key, new String[]{order + "|0", order + "|0", order + "|0"});
            } else {
                StringJoiner tail = new StringJoiner("|", "|", "").setEmptyValue("");
                if (pay != null) {
                    List<String> fields = pay.fields();
                    if (fields.getFirst().startsWith("C")) tail.add(fields.getFirst());
                    else if (fields.getFirst().equals("!2")) fields.subList(1, fields.size()).forEach(tail::add);
                    else tail.add(payEner(pay, 0));
                }
                // the grower's client knows its LRIG deck: it gets the cached id, the others the full spec
                events.put(key, bySpec(receiver -> order + "|" + side.spec(target, receiver) + tail));
                side.grow(target);
            }
        }
        return pick(key, role);
    }

    /**
     * Builds an answer for the host, the guest and the spectators, which name the cards each of them knows otherwise.
     * @param answer - The answer for a receiver (null for the spectators)
     * @return The three answers in that order
     */
    private static String[] bySpec(Function<GamePlayerRole, String> answer) {
        return new String[]{answer.apply(GamePlayerRole.HOST), answer.apply(GamePlayerRole.GUEST), answer.apply(null)};
    }

    /** Returns one player's answer of {@link #bySpec}, and keeps the spectators' for the replay. */
    private String pick(String key, GamePlayerRole role) {
        String[] answers = (String[]) events.get(key);
        neutralAnswers.put(key, answers[2]);
        return answers[role.getId()];
    }

    private String answerTrash(GamePlayerRole role, int order) {
        String key = order + "|ActionTrash";
        if (!events.containsKey(key)) {
            for (GamePlayerRole owner : GamePlayerRole.values()) {
                GameMirror.Side side = mirror.side(owner);
                if (side.isRefreshPenaltyPending() && !side.getLifeCloth().isEmpty()) {
                    String spec = order + "|" + side.fullSpec(side.getLifeCloth().getFirst());
                    side.takeRefreshPenalty();
                    events.put(key, new String[]{spec, spec, spec});
                    return pick(key, role);
                }
            }
            // A trash that follows a card choice trashes the chosen card
            for (int previous = order; previous >= order - 1 && !events.containsKey(key); previous--) {
                for (GamePlayerRole chooser : GamePlayerRole.values()) {
                    Choice choice = choices.get(previous + "|" + chooser);
                    if (choice != null && choice.token().matches("SELC|SEARCH") && !choice.fields().isEmpty()
                            && isCardId(choice.fields().getFirst())) {
                        String[] specs = moveChosen(choice, 1, GameMirror.Side::getTrash);
                        events.put(key, bySpec(receiver -> order + "|" + specs[receiver == null ? 2 : receiver.getId()]));
                        break;
                    }
                }
            }
            if (!events.containsKey(key)) events.put(key, new String[]{order + "|0", order + "|0", order + "|0"});
        }
        return pick(key, role);
    }

    /**
     * Expands the chosen card ids and moves them in the mirror.
     * @param choice - The choice
     * @param limit - How many ids to take, -1 for all
     * @param to - The zone of the owner's side the cards go to
     * @return The specs joined with {@code |}, or {@code 0} when the choice holds no card: for the chooser's
     *         opponent (and the spectators), then for the chooser, who knows its own hand and LRIG deck
     */
    private String[] moveChosen(Choice choice, int limit, Function<GameMirror.Side, List<Integer>> to) {
        StringJoiner data = new StringJoiner("|");
        StringJoiner own = new StringJoiner("|");
        int taken = 0;
        for (String field : choice.fields()) {
            if (taken == limit) break;
            if (!isCardId(field)) continue;
            int id = Integer.parseInt(field);
            GameMirror.Side side = mirror.owner(id);
            data.add(side.fullSpec(id));
            own.add(side.spec(id, choice.role()));
            side.move(id, to.apply(side));
            taken++;
        }
        return taken == 0 ? new String[]{"0", "0", "0"} : choice.role() == GamePlayerRole.HOST
                ? new String[]{own.toString(), data.toString(), data.toString()}
                : new String[]{data.toString(), own.toString(), data.toString()};
    }

    private String expandChoice(Choice choice) {
        List<String> fields = choice.fields();
        if (fields.isEmpty() || fields.getFirst().equals("0")) return "0";
        StringJoiner data = new StringJoiner("|");
        boolean search = choice.token().equals("SEARCH");
        for (String field : fields) {
            String plain = field.startsWith("*") ? field.substring(1) : field;
            data.add(isCardId(plain) ? (field.startsWith("*") ? "*" : "") + mirror.owner(Integer.parseInt(plain))
                    .fullSpec(Integer.parseInt(plain)) : field);
        }
        if (search) {
            for (String field : fields) {
                String plain = field.startsWith("*") ? field.substring(1) : field;
                if (!isCardId(plain)) continue;
                GameMirror.Side side = mirror.owner(Integer.parseInt(plain));
                if (side.getDeck().contains(Integer.parseInt(plain))) side.move(Integer.parseInt(plain), side.getHand());
            }
            mirror.side(choice.role()).shuffle();
        }
        return data.toString();
    }

    /**
     * Copies an ener payment ({@code id|colors|…}) without its trailing empty field, moving the paid cards to the
     * trash; the fields before {@code from} are skipped.
     */
    private String payEner(Choice pay, int from) {
        List<String> fields = new ArrayList<>(pay.fields().subList(from, pay.fields().size()));
        if (!fields.isEmpty() && fields.getLast().isEmpty()) fields.removeLast();
        for (int i = 0; i + 1 < fields.size(); i += 2) {
            if (!isCardId(fields.get(i))) continue;
            int id = Integer.parseInt(fields.get(i));
            mirror.owner(id).move(id, mirror.owner(id).getTrash());
        }
        return fields.isEmpty() ? "0" : String.join("|", fields);
    }

    private static boolean fits(String token, String data) {
        return (token + "$#").length() + 32 + data.getBytes(StandardCharsets.UTF_8).length <= Packets.MAX_SENT_SIZE;
    }

    private static boolean isCardId(String field) {
        return field.matches("-?[1-9][0-9]*");
    }

    private void onDeckInfo(GamePlayerRole role, int order, int chunk, SocketAddress from) {
        String key = role + "|" + order + "|DINFO";
        if (!answers.containsKey(key)) {
            GameMirror.Side side = mirror.side(role);
            List<String> chunks = new ArrayList<>();
            StringJoiner current = new StringJoiner("|");
            for (int id : side.getDeck()) {
                String spec = side.shortSpec(id);
                if (current.length() > 0 && !fits("DINFO", current + "|" + spec)) {
                    chunks.add(current.toString());
                    current = new StringJoiner("|");
                }
                current.add(spec);
            }
            if (current.length() > 0) chunks.add(current.toString());
            answers.put(key, chunks.toArray(new String[0]));
        }
        String[] chunks = answers.get(key);
        String data = chunk < chunks.length ? chunks[chunk] : "0";
        recorder.reply(role, order, "DINFO", data);
        send(from, "DINFO", data);
    }

    // Choices

    private void onChoice(GamePlayerRole role, String token, int order, List<String> fields, SocketAddress from) {
        Choice previous = choices.get(order + "|" + role);
        if (previous == null || !previous.fields().equals(fields) || !previous.token().equals(token)) {
            choices.put(order + "|" + role, new Choice(role, token, fields));
            recorder.choice(role, order, token, fields, fields.stream() // spectators know no hidden card: full specs
                    .map(f -> isCardId(f) ? mirror.owner(Integer.parseInt(f)).fullSpec(Integer.parseInt(f)) : f).toList());
        }

        if (order == 3 && token.equals("SELC")) {
            onMulligan(role, fields);
            return;
        }
        String ack = token.equals("SELCH") || token.equals("SELA") ? String.valueOf(order) : order + "|!1";
        recorder.reply(role, order, token + "X", ack);
        send(from, token + "X", ack);
        retryWaiting();
    }

    private void onMulligan(GamePlayerRole role, List<String> fields) {
        if (!mulligans.containsKey(role))
            mulligans.put(role, fields.stream().filter(GameSession::isCardId).map(Integer::valueOf).toList());
        if (mulligans.size() < 2) return;

        if (!answers.containsKey(GamePlayerRole.HOST + "|3|SELC")) {
            Map<GamePlayerRole, List<Integer>> replacements = new EnumMap<>(GamePlayerRole.class);
            for (GamePlayerRole player : GamePlayerRole.values())
                replacements.put(player, mirror.side(player).mulligan(mulligans.get(player)));
            for (GamePlayerRole player : GamePlayerRole.values()) {
                GameMirror.Side own = mirror.side(player);
                GameMirror.Side op = mirror.side(GamePlayerRole.getOpponentRole(player));
                own.setLifeCloth();
                List<String> data = new ArrayList<>(List.of("3", "0", op.shortSpec(op.getCenter())));
                for (int id : op.getAssists()) data.add(op.shortSpec(id));
                for (int id : replacements.get(player)) data.add(own.shortSpec(id));
                if (data.size() < 4) data.add("");
                answers.put(player + "|3|SELC", new String[]{"SELCX", String.join("|", data)});
                recorder.reply(player, 3, "SELCX", String.join("|", data));
            }
            gameStartMillis = System.currentTimeMillis();
        }
        for (GamePlayerRole player : GamePlayerRole.values()) {
            String[] answer = answers.get(player + "|3|SELC");
            send(endpoints.get(player), answer[0], answer[1]);
        }
    }

    // Idle actions

    private void onIdle(GamePlayerRole role, String token, int order, List<String> fields, SocketAddress from) {
        String ackToken = token.equals("SIGNI") ? "SELZ" : token;
        Choice taken = idleActions.get(order);
        if (taken != null && (taken.role() != role || !taken.token().equals(token))) {
            send(from, ackToken + "X", "!4");
            return;
        }
        if (taken == null) {
            idleActions.put(order, new Choice(role, token, fields));
            String[] data = relay(role, token, fields);
            recorder.idle(order, token, data[0], role, data[1]);
            push(GamePlayerRole.getOpponentRole(role), token, data[0].isEmpty() ? String.valueOf(order) : order + "|" + data[0]);
        }
        send(from, ackToken + "X", order + "|!1");
    }

    /**
     * Builds the pushed payload of an idle action for the other player, expanding the cards hidden from them, and
     * follows the action in the mirror.
     * @return The payload for the other player (and the spectators), then the one the actor's own replay plays
     */
    private String[] relay(GamePlayerRole role, String token, List<String> fields) {
        GameMirror.Side side = mirror.side(role);
        List<String> out = new ArrayList<>(fields);
        switch (token) {
            case "SIGNI" -> {
                for (int i = 0; i < out.size(); i++) {
                    if (i == 1 || !isCardId(out.get(i))) continue;
                    int id = Integer.parseInt(out.get(i));
                    out.set(i, side.fullSpec(id));
                    side.move(id, null);
                }
            }
            case "SPELL", "ACTLRIG", "ACT", "ATK" -> {
                if (!out.isEmpty() && isCardId(out.getFirst())) {
                    int id = Integer.parseInt(out.getFirst());
                    out.set(0, mirror.owner(id).fullSpec(id));
                    if (token.equals("SPELL")) side.move(id, side.getTrash());
                    else if (token.equals("ACTLRIG")) side.move(id, null);
                }
                if (token.equals("ATK")) lastAttacker = role;
            }
            case "RET" -> {
                for (int i = 0; i < out.size(); i++) {
                    if (!isCardId(out.get(i))) continue;
                    int id = Integer.parseInt(out.get(i));
                    out.set(i, side.fullSpec(id));
                    side.move(id, side.getTrash());
                }
            }
            case "GROW" -> {
                if (out.isEmpty() || out.getFirst().isEmpty() || out.getFirst().equals("0")) return new String[]{"0", "0"};
                int first = isCardId(out.getFirst()) ? Integer.parseInt(out.getFirst()) : 0;
                if (side.getLRIGDeck().contains(first)) {
                    out.set(0, side.fullSpec(first));
                    side.grow(first);
                    payEner(new Choice(role, token, fields), 1);
                } else {
                    int target = side.findGrowTarget();
                    if (target == 0 || out.getFirst().equals("!1")) return new String[]{"0", "0"};
                    String spec = side.fullSpec(target);
                    String own = side.spec(target, role);
                    side.grow(target);
                    String tail = out.getFirst().startsWith("C") ? out.getFirst()
                            : out.getFirst().equals("!2") ? String.join("|", out.subList(1, out.size()))
                            : payEner(new Choice(role, token, fields), 0);
                    return tail.isEmpty() ? new String[]{spec, own} : new String[]{spec + "|" + tail, own + "|" + tail};
                }
            }
            default -> { }
        }
        return new String[]{String.join("|", out), String.join("|", fields)};
    }
}
