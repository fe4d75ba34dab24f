package stubs.server;

import static open.batoru.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.PlayerField;
import open.batoru.networking.ChatClient;
import open.batoru.networking.GameReceiver;
import open.batoru.networking.NetConst;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.networking.connection.GameSendPlayerExtendTimerAttempt;
import open.batoru.networking.connection.GameSendPlayerSurrenderAttempt;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.networking.connection.HeartbeatAttempt;
import open.batoru.ui.UI;

/**
 * Two clients play against the stand-in's game port through the client's own networking: its connect, action and
 * heartbeat attempts (packet format, checksum, resending) and its GameReceivers (source address, checksum, reply
 * redirects). The two Game instances share the client's static Player, which each request sets to its player first.
 */
class GameSessionTest
{
    private static final String HOST_KEY = "HOSTKEY";
    private static final String GUEST_KEY = "GUESTKEY";
    private static final List<String> PUSH_TOKENS = List.of("PASS", "SIGNI", "ATK", "GG", "DC", "RC");

    private static byte[] savedSettings;
    private static String deck;
    private static int nextOffset = 41;

    private GameSession session;
    private final List<Client> clients = new ArrayList<>();

    /** One player's client: its Game, its game socket's receiver and the pushes that receiver got. */
    private static final class Client
    {
        final String key;
        final Game game;
        GameReceiver receiver;
        NetworkFrame frame;
        final BlockingQueue<PacketParser> pushes = new LinkedBlockingQueue<>();
        List<String> hand = new ArrayList<>();

        Client(final String key, final Game game)
        {
            this.key = key;
            this.game = game;
        }
    }

    @BeforeAll
    static void pointClientAtThisMachine() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.startToolkit();
        ClientHarness.runOnFX(Settings.INSTANCE::init);
        Settings.INSTANCE.getParser().updateValue("SV_HOST_ADDRESS", "127.0.0.1");
        assertEquals("127.0.0.1", NetConst.SV_HOST_ADDRESS, "settings must point the client at this machine first");
        System.setProperty(GameSession.ADDRESS_PROPERTY, "127.0.0.1");
        // the full client, so that the game receivers find the game overlay they report waiting requests to
        ClientHarness.start();
        ClientHarness.runOnFX(() -> UI.getTabGame().prepareNewGame("alice", "bob"));
        deck = StandInHarness.sampleDeck();
    }

    @AfterAll
    static void restoreSettingsFile() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            Player.setNetworkFrame(new NetworkFrame());
            ClientHarness.closeCurrentGame();
        });
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    @AfterEach
    void closeGame()
    {
        clients.forEach(client -> client.receiver.end());
        session.close();
    }

    private Room openRoom(final int timeLimitId, final int minutes)
    {
        final RoomInfo room = new RoomInfo(1, "test", 1, 0, 1, timeLimitId, minutes, "alice");
        room.setGuestUsername("bob");
        nextOffset += 2;
        session = new GameSession(nextOffset, 7, room, player("alice", HOST_KEY), player("bob", GUEST_KEY), new Random(7));
        return new Room(1, 1, CardConst.PlayFormat.ALLSTAR, Room.StartingPlayer.HOST,
                Room.TimeLimit.values()[timeLimitId], minutes, "alice");
    }

    private static PlayerInfo player(final String name, final String key)
    {
        return new PlayerInfo(name, key, deck);
    }

    private Client connect(final GamePlayerRole role, final Room room) throws Exception
    {
        final Client client = new Client(role == GamePlayerRole.HOST ? HOST_KEY : GUEST_KEY,
                new Game(session.getPortOffset(), 7, role, room));
        Player.setKeyHash(client.key);
        final GameSendPlayerConnectAttempt attempt = new GameSendPlayerConnectAttempt(session.getPortOffset());
        final CompletableFuture<PacketParser> reply = new CompletableFuture<>();
        attempt.setOnConnectionReceived(reply::complete);
        attempt.send();
        assertEquals("!1", reply.get(5, TimeUnit.SECONDS).getPacketData());

        client.receiver = new GameReceiver(attempt.getSocket(), session.getPortOffset());
        client.frame = new NetworkFrame() {
            @Override
            public GameReceiver getGameReceiver()
            {
                return client.receiver;
            }
        };
        for (final String token : PUSH_TOKENS)
            client.receiver.setCustomPacketRedirectByToken(token, client.pushes::add);
        // the receiver's loop alone: start() would also open the chat of a game the test does not display
        attempt.getSocket().setSoTimeout(0);
        new Thread(client.receiver).start();
        clients.add(client);
        return client;
    }

    /** Makes the client's static player and current game those of one client, as each request needs. */
    private static void use(final Client client)
    {
        Player.setKeyHash(client.key);
        Player.setNetworkFrame(client.frame);
        Game.setCurrentGame(client.game);
    }

    /** Sends a game request the way the client's actions do and waits for the reply through its receiver. */
    private static PacketParser request(final Client client, final String token, final int order, final String data,
            final String replyToken) throws Exception
    {
        use(client);
        return send(client, new GameSendActionAttempt(token, order, data), replyToken);
    }

    private static PacketParser send(final Client client, final ConnectionAttempt attempt, final String replyToken)
            throws Exception
    {
        final CompletableFuture<PacketParser> reply = new CompletableFuture<>();
        client.receiver.setCustomPacketRedirectByToken(replyToken, pp -> {
            client.receiver.stopPacketRedirectByToken(replyToken);
            attempt.setReceivedPacketAsSatisfying();
            reply.complete(pp);
        });
        attempt.send();
        return reply.get(5, TimeUnit.SECONDS);
    }

    /** Returns the next push of a token, skipping the resent copies of earlier pushes. */
    private static PacketParser nextPush(final Client client, final String token) throws InterruptedException
    {
        final long end = System.currentTimeMillis() + 6000;
        PacketParser pp;
        do {
            pp = client.pushes.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (pp != null && !pp.getPacketDataToken().equals(token));
        return pp;
    }

    private static List<String> fields(final PacketParser pp)
    {
        final List<String> fields = new ArrayList<>();
        for (int i = 0; i < pp.getDataArgsNum(); i++)
            fields.add(pp.getDataArgument(i));
        return fields;
    }

    /** Connects both players and plays orders 1 to 3 (no mulligan). */
    private List<Client> startGame(final int timeLimitId, final int minutes) throws Exception
    {
        final Room room = openRoom(timeLimitId, minutes);
        final Client host = connect(GamePlayerRole.HOST, room);
        final Client guest = connect(GamePlayerRole.GUEST, room);
        for (final Client client : List.of(host, guest)) {
            request(client, "RQ", 1, "ActionOpenLRIG", "RQX");
            client.hand = fields(request(client, "RQ", 2, "ActionOpenHand", "RQX")).subList(1, 6);
        }
        final CompletableFuture<PacketParser> hostMulligan = CompletableFuture.supplyAsync(() -> {
            try {
                return request(host, "SELC", 3, "", "SELCX");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(200);
        request(guest, "SELC", 3, "", "SELCX");
        hostMulligan.get(5, TimeUnit.SECONDS);
        return List.of(host, guest);
    }

    @Test
    void bothClientsConnectAndGetTheirLRIGsHandsAndMulligan() throws Exception
    {
        final Room room = openRoom(0, 0);
        final Client host = connect(GamePlayerRole.HOST, room);

        // order 1 waits for the opponent to connect
        final CompletableFuture<PacketParser> hostLRIG = CompletableFuture.supplyAsync(() -> {
            try {
                return request(host, "RQ", 1, "ActionOpenLRIG", "RQX");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(1500);
        assertFalse(hostLRIG.isDone());
        final Client guest = connect(GamePlayerRole.GUEST, room);

        final List<String> lrig = fields(hostLRIG.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("1", "4", "4~OBS-D1-001"), lrig.subList(0, 3));
        assertEquals(List.of("0", "0", String.valueOf(GamePlayerRole.HOST.getId())), lrig.subList(lrig.size() - 3, lrig.size()));
        assertEquals(9, lrig.size(), "the whole LRIG deck of four");
        assertEquals("-4~OBS-D1-001", request(guest, "RQ", 1, "ActionOpenLRIG", "RQX").getDataArgument(2));

        final List<String> hostHand = fields(request(host, "RQ", 2, "ActionOpenHand", "RQX"));
        final List<String> guestHand = fields(request(guest, "RQ", 2, "ActionOpenHand", "RQX"));
        assertEquals(6, hostHand.size());
        assertTrue(hostHand.subList(1, 6).stream().allMatch(card -> card.matches("[0-9]+~OBS-D1-0[01][0-9]")));
        assertTrue(guestHand.subList(1, 6).stream().allMatch(card -> card.startsWith("-")));
        assertEquals(hostHand, fields(request(host, "RQ", 2, "ActionOpenHand", "RQX")), "a repeat gets the same hand");

        // the host returns two cards; both answers wait for both players
        final String returned = hostHand.get(1).split("~")[0] + "|" + hostHand.get(2).split("~")[0];
        final CompletableFuture<PacketParser> hostMulligan = CompletableFuture.supplyAsync(() -> {
            try {
                return request(host, "SELC", 3, returned, "SELCX");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(1200);
        assertFalse(hostMulligan.isDone());
        assertEquals(List.of("3", "0", "4~OBS-D1-001", ""), fields(request(guest, "SELC", 3, "", "SELCX")));
        final List<String> mulligan = fields(hostMulligan.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("3", "0", "-4~OBS-D1-001"), mulligan.subList(0, 3));
        assertEquals(5, mulligan.size(), "one replacement per returned card");
        assertFalse(hostHand.contains(mulligan.get(3)));
        assertEquals(5, session.getMirror().side(GamePlayerRole.HOST).getHand().size());
        assertEquals(7, session.getMirror().side(GamePlayerRole.HOST).getLifeCloth().size());
    }

    @Test
    void drawsIdleActionsAndCrushFollowTheTurn() throws Exception
    {
        final List<Client> players = startGame(0, 0);
        final Client host = players.get(0);
        final Client guest = players.get(1);

        // turn 1: the first player draws one card, the other sees the count
        final List<String> drawn = fields(request(host, "RQ", 10, "ActionDraw", "RQX"));
        assertEquals(2, drawn.size());
        assertEquals(List.of("10", "~1"), fields(request(guest, "RQ", 10, "ActionDraw", "RQX")));
        assertEquals(drawn, fields(request(host, "RQ", 10, "ActionDraw", "RQX")), "a repeat draws nothing more");

        // a SIGNI from the hand is acknowledged and relayed with its identity
        final String signi = host.hand.getFirst();
        final String signiId = signi.split("~")[0];
        assertEquals(List.of("11", "!1"), fields(request(host, "SIGNI", 11, signiId + "|1", "SELZX")));
        assertEquals(List.of("11", signi + "~H", "1"), fields(nextPush(guest, "SIGNI")));
        assertEquals("!4", request(guest, "PASS", 11, "", "PASSX").getDataArgument(0), "one idle action per order");

        // the attack is relayed, and the defender's top life cloth is crushed once for both clients
        assertEquals(List.of("12", "!1"), fields(request(host, "ATK", 12, signiId, "ATKX")));
        assertEquals(List.of("12", signiId), fields(nextPush(guest, "ATK")));
        final int lifeClothTop = session.getMirror().side(GamePlayerRole.GUEST).getLifeCloth().getFirst();
        final PacketParser crush = request(guest, "RQ", 13, "ActionCrush", "RQX");
        assertTrue(crush.getDataArgument(1).startsWith(lifeClothTop + "~OBS-D1-"));
        assertEquals(fields(crush), fields(request(host, "RQ", 13, "ActionCrush", "RQX")));
        assertEquals(6, session.getMirror().side(GamePlayerRole.GUEST).getLifeCloth().size());

        // the end phase discard of the turn player reaches the other client with its identity
        final String discarded = host.hand.get(1);
        assertEquals(List.of("14", "!1"), fields(request(host, "SELC", 14, discarded.split("~")[0], "SELCX")));
        assertEquals(List.of("14", discarded + "~H"), fields(request(guest, "RQ", 14, "ActionDiscard", "RQX")));
        assertNull(host.pushes.poll(100, TimeUnit.MILLISECONDS), "the actor gets no push of its own actions");
    }

    @Test
    void enerChargeGrowAndGameEndAnswerBothClients() throws Exception
    {
        final List<Client> players = startGame(0, 0);
        final Client host = players.get(0);
        final Client guest = players.get(1);
        request(host, "RQ", 10, "ActionDraw", "RQX");

        // the turn player's ener charge from the hand reaches the other client with its identity
        final String charged = host.hand.getFirst();
        assertEquals(List.of("11", "!1"), fields(request(host, "SELC", 11, charged.split("~")[0], "SELCX")));
        assertEquals(List.of("11", charged + "~H"), fields(request(guest, "RQ", 11, "ActionEnerCharge", "RQX")));

        // from level 0 both clients ask, and both get the same level 1 LRIG from the LRIG deck
        final PacketParser grow = request(host, "RQ", 12, "ActionGrow", "RQX");
        assertEquals(List.of("12", "3~OBS-D1-002~DL"), fields(grow));
        assertEquals(fields(grow), fields(request(guest, "RQ", 12, "ActionGrow", "RQX")));

        final List<String> end = fields(request(guest, "RQ", 13, "ActionGameEnd", "RQX"));
        assertEquals("13", end.getFirst());
        assertTrue(session.isGameOver());
        assertTrue(Files.exists(ReplayRecorder.getDefaultFolder().resolve(end.get(1) + ".replay")), "the replay to save");
    }

    @Test
    void surrenderEndsTheGameForBothPlayers() throws Exception
    {
        final List<Client> players = startGame(0, 0);
        use(players.get(1));
        final List<String> ggx = fields(send(players.get(1), new GameSendPlayerSurrenderAttempt(), "GGX"));
        assertEquals("!1", ggx.getFirst());
        final PacketParser gg = nextPush(players.get(0), "GG");
        assertEquals(List.of("1", "1"), fields(gg).subList(2, 4), "the opponent wins by surrender");
        assertTrue(session.isGameOver());

        // each player gets the replay of its own side, named by its checksum
        assertNotEquals(ggx.get(1), gg.getDataArgument(1));
        for (final String checksum : List.of(ggx.get(1), gg.getDataArgument(1)))
            assertEquals(checksum, ReplayRecorder.checksum(Files.readAllBytes(
                    ReplayRecorder.getDefaultFolder().resolve(checksum + ".replay"))));
    }

    @Test
    void heartbeatsCarryTheTimersAndALostOneIsToldToTheOpponent() throws Exception
    {
        final List<Client> players = startGame(2, 20);
        final Client host = players.get(0);
        final Client guest = players.get(1);

        final CompletableFuture<PacketParser> pong = new CompletableFuture<>();
        host.receiver.setCustomPacketRedirectByToken("0X", pong::complete);
        Player.setKeyHash(host.key);
        final HeartbeatAttempt heartbeat = new HeartbeatAttempt(host.receiver);
        heartbeat.send();
        assertEquals(List.of("1200", "1200"), fields(pong.get(5, TimeUnit.SECONDS)).subList(1, 3));
        heartbeat.setReceivedPacketAsSatisfying();

        final PacketParser dc = nextPush(guest, "DC");
        final long end = Long.parseLong(dc.getDataArgument(1));
        assertTrue(Math.abs(end - Instant.now().getEpochSecond() - GameSession.DISCONNECT_SECONDS) < 6);
        use(guest);
        assertEquals("!1", send(guest, new GameSendPlayerExtendTimerAttempt(), "XTX").getPacketData());

        Player.setKeyHash(host.key);
        final HeartbeatAttempt resumed = new HeartbeatAttempt(host.receiver);
        resumed.send();
        assertEquals("3", nextPush(guest, "RC").getPacketData(), "the reconnect at the last order");
        resumed.setReceivedPacketAsSatisfying();
    }

    @Test
    void chatEchoesToBothPlayersWithTheGameTime() throws Exception
    {
        openRoom(0, 0);
        final int port = NetConst.SV_PORT_GAME_SEND + session.getPortOffset() + 1;
        final BlockingQueue<String> hostLines = new LinkedBlockingQueue<>();
        final BlockingQueue<String> guestLines = new LinkedBlockingQueue<>();
        final ChatClient hostChat = new ChatClient(listener(hostLines));
        final ChatClient guestChat = new ChatClient(listener(guestLines));
        hostChat.connect(port, HOST_KEY);
        assertEquals("connected", hostLines.poll(5, TimeUnit.SECONDS));
        guestChat.connect(port, GUEST_KEY);
        assertEquals("connected", guestLines.poll(5, TimeUnit.SECONDS));
        assertEquals("|0|UI_GAME_CHAT_PLAYER_CONNECT", hostLines.poll(5, TimeUnit.SECONDS));

        hostChat.sendMessage("good luck").get(5, TimeUnit.SECONDS);
        assertEquals("alice|0|good luck", hostLines.poll(5, TimeUnit.SECONDS));
        assertEquals("alice|0|good luck", guestLines.poll(5, TimeUnit.SECONDS));

        guestChat.disconnect();
        assertEquals("|0|UI_GAME_CHAT_PLAYER_DISCONNECT", hostLines.poll(5, TimeUnit.SECONDS));
        hostChat.disconnect();
    }

    @Test
    void theClientsOwnGameStartsAndDrawsAgainstTheStandIn() throws Exception
    {
        final Room room = openRoom(0, 0);
        // the guest: plain packets from a socket of its own
        try (DatagramSocket guest = new DatagramSocket()) {
            guest.setSoTimeout(5000);
            assertEquals("!1", raw(guest, "C", GUEST_KEY).getPacketData());

            // the host: the client's game, as RoomsControlsOpen.connectToGame starts it
            final Game game = new Game(session.getPortOffset(), 7, GamePlayerRole.HOST, room);
            final NetworkFrame frame = new NetworkFrame();
            Player.setUsername("alice");
            Player.setKeyHash(HOST_KEY);
            Player.setNetworkFrame(frame);
            Game.setCurrentGame(game);
            final GameSendPlayerConnectAttempt attempt = new GameSendPlayerConnectAttempt(session.getPortOffset());
            attempt.send();
            ClientHarness.runOnFX(() -> {
                game.setGameState(Game.GameState.GAME_SETUP);
                UI.getTabGame().initNewGame();
                frame.startGameReceiver(new GameReceiver(attempt.getSocket(), session.getPortOffset()));
                game.initStartActions();
            });
            try {
                assertTrue(raw(guest, "RQ", GUEST_KEY + "|1|ActionOpenLRIG").getDataArgument(2).startsWith("-4~"));
                assertEquals(6, raw(guest, "RQ", GUEST_KEY + "|2|ActionOpenHand").getDataArgsNum());
                Packets.send(guest, server(), "SELC", GUEST_KEY + "|3");

                // the mulligan window: keep the hand; then both players learn the other's LRIG
                final PlayerField field = waitFor(() -> game.getGameState() == Game.GameState.PRE_GAME
                        && UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookup(".button") != null)
                        ? UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField() : null;
                ClientHarness.runOnFX(() -> ((Button) UI.getTabGame().getFieldSceneOverlay().getWindowsNode()
                        .lookup(".button")).fire());
                assertEquals("4~OBS-D1-001", receive(guest).getDataArgument(2));

                // the first player's draw phase: five cards and the drawn one, as the stand-in dealt them
                final GameMirror.Side host = session.getMirror().side(GamePlayerRole.HOST);
                assertTrue(waitFor(() -> field.getHand().getTotalCards() == 6 && game.getGameState() == Game.GameState.IN_PROGRESS));
                final List<Integer> shown = new ArrayList<>();
                ClientHarness.runOnFX(() -> field.getHand().getZoneCardList()
                        .forEach(card3D -> shown.add(card3D.getCardIndex().getId())));
                assertEquals(new HashSet<>(host.getHand()), new HashSet<>(shown));
                assertEquals(7, field.getLifeClothZone().getTotalCards());
                assertEquals(GamePlayerRole.HOST, game.getGameRules().getTurnPlayer());
            } finally {
                Game.setCurrentGame(game);
                frame.stopAll();
            }
        }
    }

    /** Sends one packet from the plain guest socket and reads the reply. */
    private PacketParser raw(final DatagramSocket socket, final String token, final String data) throws IOException
    {
        Packets.send(socket, server(), token, data);
        return receive(socket);
    }

    private InetSocketAddress server()
    {
        return new InetSocketAddress("127.0.0.1", NetConst.SV_PORT_GAME_SEND + session.getPortOffset());
    }

    private static PacketParser receive(final DatagramSocket socket) throws IOException
    {
        final DatagramPacket packet = Packets.newReceivePacket();
        socket.receive(packet);
        return Packets.parse(packet);
    }

    private static ChatClient.ChatListener listener(final BlockingQueue<String> lines)
    {
        return new ChatClient.ChatListener() {
            @Override
            public void onChatConnected()
            {
                lines.add("connected");
            }

            @Override
            public void onChatMessage(final String name, final long seconds, final String message)
            {
                lines.add(name + "|" + seconds + "|" + message);
            }

            @Override
            public void onChatDisconnected(final int status, final String reason)
            {
            }
        };
    }
}
