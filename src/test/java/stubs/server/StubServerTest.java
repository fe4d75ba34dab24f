package stubs.server;

import static open.batoru.ClientHarness.awaitFX;
import static open.batoru.ClientHarness.closeAlert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.LogoutProcedure;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UserLoginService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.home.HomePanelAuth;
import open.batoru.ui.rooms.OpenRoomEntry;
import open.batoru.ui.rooms.OpenRoomPlayerEntry;
import open.batoru.ui.rooms.RoomsControlsCreate;

/**
 * The client's jobs against the stand-in server started here: the client in this JVM ("A", its own login, room
 * controls and receivers) and a second player ("B", plain packets from the test) on this machine.
 */
class StubServerTest
{
    private static final String PASSWORD = "secret123";
    private static byte[] savedSettings;
    private static StubServer server;
    private static int nextUser;

    private final List<Peer> peers = new ArrayList<>();

    @BeforeAll
    static void startServerAndClient() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.start(); // points the client at this machine first
        final URI base = URI.create(NetConst.SV_HOST_URL);
        assertEquals("127.0.0.1", NetConst.SV_HOST_ADDRESS);
        assertEquals("127.0.0.1", base.getHost());
        server = StandInHarness.startWhenPortsAreFree(() -> StubServer.start("127.0.0.1", base.getPort(), null));

        if (Settings.INSTANCE.getGameVersionClient() == null)
            ClientHarness.setClientVersion("test"); // as from the packaged jar
    }

    @AfterAll
    static void stopServer() throws IOException
    {
        if (server != null)
            server.close();
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    @AfterEach
    void logOutEveryone() throws Exception
    {
        for (final Peer peer : peers)
            peer.close();
        ClientHarness.runOnFX(LogoutProcedure::execute);
        ClientHarness.runOnFX(() -> { // after what the receivers had queued
            ClientHarness.closeCurrentGame();
            Player.setCurrentRoom(null);
            UI.getTabRooms().getControls().toggleRoomControls(false);
            UI.getTabRooms().getControls().getControlsCreate().setRoomCreationEnabled(true);
            UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
        });
    }

    // ---- jobs ----

    @Test
    void registerThenLogInAndAWrongPasswordIsRefused() throws Exception
    {
        final String name = newUsername();
        submitAuthPanel(name, PASSWORD, true, false);
        awaitLoggedIn(name);

        submitAuthPanel(name, "wrong-password", false, false);
        assertEquals(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"), closeAlert());

        submitAuthPanel(name, PASSWORD, true, false); // the name is taken now
        assertEquals(LanguageParser.getString("UI_ALERT_AUTH_REGISTER"), closeAlert());

        final String firstKey = Player.getKeyHash();
        submitAuthPanel(name, PASSWORD, false, false);
        awaitFX(() -> !firstKey.equals(Player.getKeyHash()));
        awaitLoggedIn(name);
        assertNull(server.getUsers().getSessionByKey(firstKey), "a new sign-in ends the former one");
    }

    @Test
    void rememberMeLogsInWithTheSavedKey() throws Exception
    {
        final String name = newUsername();
        submitAuthPanel(name, PASSWORD, true, true);
        awaitLoggedIn(name);
        final String rememberKey = Settings.INSTANCE.getLastRememberedLoginKey();
        assertEquals(name, Settings.INSTANCE.getLastRememberedLoginUsername());
        assertNotEquals(PASSWORD, rememberKey);

        final String firstKey = Player.getKeyHash();
        submitAuthPanel(null, null, false, null); // the panel fills in the saved name and key itself
        awaitFX(() -> !firstKey.equals(Player.getKeyHash()));
        awaitLoggedIn(name);

        final String secondKey = Player.getKeyHash();
        submitAuthPanel(name, PASSWORD, false, false); // without "remember me" the key is withdrawn
        awaitFX(() -> !secondKey.equals(Player.getKeyHash()));
        awaitLoggedIn(name);
        assertEquals("", Settings.INSTANCE.getLastRememberedLoginKey());
        assertEquals("!5", authResponse("username=" + name + "&password=" + rememberKey + "&remember"));
    }

    @Test
    void onlineCountAndOpenRoomsAreShown() throws Exception
    {
        logIn(newUsername());
        final Peer host = peer();
        final int roomId = host.createRoom("open room");

        awaitFX(() -> UI.getTabRooms().getRoomListOpen().containsEntry(roomId));
        awaitFX(() -> onlineLabel().getText().equals(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " 2"));
    }

    @Test
    void createRoomSendsItsSettingsToTheOthers() throws Exception
    {
        final String name = logIn(newUsername());
        final Peer other = peer();
        createRoomFromControls("Stand-in test");

        final String entry = other.awaitEntry("C\\|\\d+\\|" + name + "\\|[^|]*\\|\\d+\\|\\d+\\|\\d+\\|\\d+\\|\\d+");
        assertEquals("C|" + Player.getCurrentRoom().getRoomId() + "|" + name + "|Stand-in test|7|2|1|1|3", entry);
    }

    @Test
    void joinAndLeaveARoom() throws Exception
    {
        final String name = logIn(newUsername());
        final Peer host = peer();
        final int roomId = host.createRoom("join me");
        awaitFX(() -> UI.getTabRooms().getRoomListOpen().containsEntry(roomId));

        final OpenRoomEntry entry = (OpenRoomEntry) UI.getTabRooms().getRoomListOpen().getEntry(roomId);
        ClientHarness.runOnFX(() -> entry.getOnMouseClicked().handle(null));
        host.awaitEntry("GJ\\|" + roomId + "\\|" + name);
        awaitFX(() -> Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId);

        ClientHarness.runOnFX(() -> find(entry, Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_LEAVE_BUTTON"))).fire());
        host.awaitEntry("GL\\|" + roomId + "\\|" + name);
    }

    @Test
    void kickAGuest() throws Exception
    {
        logIn(newUsername());
        final Peer guest = peer();
        final int roomId = createRoomFromControls("kick");
        guest.request("GJ", "test|" + roomId, "!1");

        final OpenRoomPlayerEntry player = awaitPlayerEntry(guest.username);
        ClientHarness.runOnFX(() -> find(player, Button.class, b -> b.getText().equals("\u2716")).fire());
        guest.awaitEntry("GK\\|" + roomId);
    }

    @Test
    void abandonARoom() throws Exception
    {
        logIn(newUsername());
        final Peer other = peer();
        final int roomId = createRoomFromControls("abandon");
        other.awaitEntry("C\\|" + roomId + "\\|.*");

        ClientHarness.runOnFX(() -> find(UI.getTabRooms().getControls().getControlsOpen(), Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_ABANDON_BUTTON"))).fire());
        other.awaitEntry("A\\|" + roomId);
        awaitFX(() -> Player.getCurrentRoom() == null);
    }

    @Test
    void startAGameUploadsBothDecksAndConnectsToTheGamePort() throws Exception
    {
        final String name = logIn(newUsername());
        final Peer guest = peer();
        final int roomId = createRoomFromControls("play");
        guest.request("GJ", "test|" + roomId, "!1");

        final OpenRoomPlayerEntry player = awaitPlayerEntry(guest.username);
        ClientHarness.runOnFX(() -> find(player, Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_START_GAME_BUTTON"))).fire());
        assertEquals(name, guest.await("RS").getPacketData());
        guest.request("GRS", String.valueOf(roomId), "!1");
        guest.uploadDeck(Settings.INSTANCE.getCurrentPlayDeck().exportAsCompressedData());

        final PacketParser set = guest.await("SET");
        final int portOffset = Integer.parseInt(set.getDataArgument(0));
        assertTrue(portOffset >= 1);
        awaitFX(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING);
        assertEquals(portOffset, Game.getCurrentGame().getGameServerPortOffset());
        assertEquals(Integer.parseInt(set.getDataArgument(1)), Game.getCurrentGame().getGameId());
        assertEquals("!1", guest.connectToGame(portOffset).getPacketData());
    }

    @Test
    void exitingLogsOut() throws Exception
    {
        final String name = logIn(newUsername());
        final Peer other = peer();
        final int roomId = createRoomFromControls("exit");
        other.awaitEntry("C\\|" + roomId + "\\|.*");

        ClientHarness.runOnFX(LogoutProcedure::execute); // as Main.stop does
        other.awaitEntry("A\\|" + roomId);
        assertNull(server.getUsers().getSessionByUser(name));
        assertEquals("1", other.heartbeat().getDataArgument(1));
    }

    // ---- the client (A) ----

    private static String newUsername()
    {
        return "user" + ProcessHandle.current().pid() % 1000 + "_" + nextUser++;
    }

    private static String authResponse(final String form) throws Exception
    {
        final Properties props = HTTPPostRequest.streamToProps(
                new HTTPPostRequest().send(NetConst.SV_HOST_URL + AuthHandler.PATH, form));
        return props.getProperty("response") + (props.containsKey("key_hash") ? "|" + props.getProperty("key_hash") : "");
    }

    /** Registers through the sign-in service, then logs in as HomePanelAuth does: UserLoginService with the key. */
    private static String logIn(final String name) throws Exception
    {
        final String[] answer = authResponse("username=" + name + "&password=" + PASSWORD + "&register").split("\\|");
        assertEquals("!1", answer[0]);
        final CompletableFuture<RunnableConnection.ResponseStatus> status = new CompletableFuture<>();
        ClientHarness.runOnFX(() -> {
            Player.setUsername(name);
            Player.setKeyHash(answer[1]);
            new UserLoginService(status::complete).start();
        });
        assertEquals(RunnableConnection.ResponseStatus.SUCCESS, status.get(15, TimeUnit.SECONDS));
        awaitLoggedIn(name);
        return name;
    }

    /** Fills a new sign-in panel and submits it; null values keep what the panel filled in itself. */
    private static void submitAuthPanel(final String name, final String password, final boolean register,
            final Boolean remember) throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final HomePanelAuth panel = new HomePanelAuth();
            if (register)
                panel.toggleRegisterControls();
            if (name != null)
                ((TextField) panel.lookup(".text-field")).setText(name);
            if (password != null)
                ((PasswordField) panel.lookup(".password-field")).setText(password);
            if (remember != null)
                ((CheckBox) panel.lookup(".check-box")).setSelected(remember);
            else
                assertTrue(((CheckBox) panel.lookup(".check-box")).isSelected());
            ((Button) panel.lookup(".button")).fire();
        });
    }

    private static void awaitLoggedIn(final String name) throws Exception
    {
        awaitFX(() -> {
            final Users.Session session = server.getUsers().getSessionByKey(Player.getKeyHash());
            return name.equals(Player.getUsername()) && session != null && session.getLoginAddress() != null
                    && Player.getNetworkFrame() != null && Player.getNetworkFrame().getRoomsReceiver() != null
                    && ((InetSocketAddress) session.getLoginAddress()).getPort()
                            == Player.getNetworkFrame().getRoomsReceiver().getSocket().getLocalPort();
        });
    }

    /** Creates a room with the room controls: format DIVA, per-turn 3 minutes, host starts, all flags. */
    @SuppressWarnings("unchecked")
    private static int createRoomFromControls(final String description) throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final RoomsControlsCreate controls = UI.getTabRooms().getControls().getControlsCreate();
            final List<Node> children = controls.getChildren();
            ((TextField) children.get(1)).setText(description);
            ((ComboBox<String>) ((HBox) children.get(2)).getChildren().get(1)).getSelectionModel().select(3); // DIVA
            Settings.INSTANCE.getParser().updateValue("LAST_ROOM_TIME_LIMIT_PER_TURN_VALUE", "3");
            ((ComboBox<String>) ((HBox) children.get(3)).getChildren().get(1)).getSelectionModel().select(0);
            ((ComboBox<String>) ((HBox) children.get(3)).getChildren().get(1)).getSelectionModel().select(1);
            ((ComboBox<String>) ((HBox) children.get(5)).getChildren().get(1)).getSelectionModel().select(1);
            for (int i = 6; i <= 8; i++)
                ((CheckBox) children.get(i)).setSelected(true);
            ((Button) children.get(0)).fire();
        });
        awaitFX(() -> Player.getCurrentRoom() != null);
        return Player.getCurrentRoom().getRoomId();
    }

    private static OpenRoomPlayerEntry awaitPlayerEntry(final String username) throws Exception
    {
        final OpenRoomPlayerEntry[] entry = new OpenRoomPlayerEntry[1];
        awaitFX(() -> (entry[0] = find(UI.getTabRooms().getControls().getControlsOpen(), OpenRoomPlayerEntry.class,
                e -> e.getUsername().equals(username))) != null);
        return entry[0];
    }

    private static Label onlineLabel()
    {
        return find(UI.getTabRooms().getControls().getNode(), Label.class,
                l -> l.getText() != null && l.getText().startsWith(LanguageParser.getString("UI_ROOM_INFO_ONLINE")));
    }

    private static <T extends Node> T find(final Node node, final Class<T> type, final Predicate<T> filter)
    {
        if (type.isInstance(node) && filter.test(type.cast(node)))
            return type.cast(node);
        final List<Node> children = node instanceof ScrollPane pane ? List.of(pane.getContent())
                : node instanceof Parent parent ? parent.getChildrenUnmodifiable() : List.of();
        for (final Node child : children) {
            final T found = find(child, type, filter);
            if (found != null)
                return found;
        }
        return null;
    }

    // ---- the second player (B): plain packets ----

    private Peer peer() throws Exception
    {
        final Peer peer = new Peer(newUsername());
        peers.add(peer);
        return peer;
    }

    /** A second player made of plain packets: its login socket receives the replies, as the client's does. */
    private static final class Peer implements AutoCloseable
    {
        private static final InetSocketAddress ROOMS = new InetSocketAddress("127.0.0.1", RoomServer.PORT);
        /** The fields of each room entry, its token included (RoomsReceiver.parseRoomQueryData). */
        private static final Map<String, Integer> ENTRY_SIZES = Map.ofEntries(Map.entry("C", 9), Map.entry("S", 10),
                Map.entry("A", 2), Map.entry("H", 2), Map.entry("T", 4), Map.entry("P", 3), Map.entry("E", 4),
                Map.entry("RL", 4), Map.entry("R", 4), Map.entry("RR", 4), Map.entry("K", 4), Map.entry("GJ", 3),
                Map.entry("GL", 3), Map.entry("GK", 2));

        private final String username;
        private final String keyHash;
        private final DatagramSocket login = new DatagramSocket();
        private final List<String> entries = new ArrayList<>();
        private String lastUpdate = "0";

        private Peer(final String username) throws Exception
        {
            this.username = username;
            final String[] answer = authResponse("username=" + username + "&password=" + PASSWORD + "&register").split("\\|");
            keyHash = answer[1];
            login.setSoTimeout(500);
            Packets.send(login, new InetSocketAddress("127.0.0.1", GatewayServer.PORT), "L", username + "|" + keyHash);
            assertEquals("!1", await("LX").getPacketData());
        }

        /** Waits for a packet with this token on the login socket, sending a heartbeat now and then. */
        private PacketParser await(final String token) throws IOException
        {
            final long deadline = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < deadline) {
                final DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                try {
                    login.receive(packet);
                } catch (SocketTimeoutException ex) {
                    Packets.send(login, ROOMS, "0", keyHash + "|" + System.currentTimeMillis());
                    continue;
                }
                final PacketParser pp = new PacketParser(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                assertTrue(pp.isChecksumCorrect());
                if (pp.getPacketDataToken().equals(token))
                    return pp;
            }
            throw new AssertionError("no " + token + " within 15 s");
        }

        private PacketParser heartbeat() throws IOException
        {
            Packets.send(login, ROOMS, "0", keyHash + "|" + System.currentTimeMillis());
            return await("0X");
        }

        /** Sends a rooms request from a new socket, as the client's attempts do, and checks the one reply. */
        private PacketParser request(final String token, final String data, final String expected) throws IOException
        {
            try (DatagramSocket socket = new DatagramSocket()) {
                Packets.send(socket, ROOMS, token, username + "|" + keyHash + "|" + data);
                final PacketParser reply = await(token + "X");
                if (expected != null)
                    assertEquals(expected, reply.getPacketData());
                return reply;
            }
        }

        private int createRoom(final String description) throws IOException
        {
            return Integer.parseInt(request("RC", "test|" + description + "|7|2|0|0|0", null).getPacketData());
        }

        /** Queries the rooms until an entry matches, and returns it. */
        private String awaitEntry(final String regex) throws IOException
        {
            final Pattern pattern = Pattern.compile(regex);
            final long deadline = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < deadline) {
                for (final String entry : entries)
                    if (pattern.matcher(entry).matches())
                        return entry;
                Packets.send(login, ROOMS, "Q", username + "|" + keyHash + "|" + lastUpdate);
                final String[] fields = await("QX").getPacketData().split("\\|", -1);
                for (int i = 0; i < fields.length; ) {
                    final int size = ENTRY_SIZES.getOrDefault(fields[i], 1);
                    if (size == 1)
                        lastUpdate = fields[i]; // the record id that ends the data
                    else
                        entries.add(String.join("|", List.of(fields).subList(i, i + size)));
                    i += size;
                }
                sleep();
            }
            throw new AssertionError("no room entry " + regex + " within 15 s, got " + entries);
        }

        private void uploadDeck(final String deck) throws IOException
        {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int start = 0, chunk = 1; start < deck.length(); start += 150, chunk++) {
                    final boolean isLast = start + 150 >= deck.length();
                    Packets.send(socket, ROOMS, "DK", username + "|" + keyHash + "|~" + (isLast ? "F" : chunk) + "|"
                            + deck.substring(start, Math.min(deck.length(), start + 150)));
                    assertEquals("!1", await("DKX").getPacketData());
                }
            }
        }

        private PacketParser connectToGame(final int portOffset) throws IOException
        {
            try (DatagramSocket game = new DatagramSocket()) {
                game.setSoTimeout(10000);
                Packets.send(game, new InetSocketAddress("127.0.0.1", 42007 + portOffset), "C", keyHash);
                final DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                game.receive(packet);
                final PacketParser pp = new PacketParser(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                assertEquals("CX", pp.getPacketDataToken());
                return pp;
            }
        }

        private static void sleep()
        {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close()
        {
            try {
                Packets.send(login, new InetSocketAddress("127.0.0.1", GatewayServer.PORT), "L0", username + "|" + keyHash);
            } finally {
                login.close();
            }
        }
    }
}
