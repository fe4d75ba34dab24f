package stubs.server;

import static open.batoru.ClientHarness.awaitFX;
import static open.batoru.ClientHarness.closeAlert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.server.StandInHarness.PASSWORD;
import static stubs.server.StandInHarness.find;
import static stubs.server.StandInHarness.logIn;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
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
import open.batoru.networking.LogoutProcedure;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.RoomsReceiver;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.home.HomePanelAuth;
import open.batoru.ui.rooms.OpenRoomEntry;
import open.batoru.ui.rooms.OpenRoomPlayerEntry;
import open.batoru.ui.rooms.RoomsControlsCreate;
import stubs.server.StandInHarness.Peer;

/**
 * The client's jobs against the stand-in server started here: the client in this JVM ("A", its own login, room
 * controls and receivers) and a second player ("B", plain packets from the test) on this machine.
 */
class StubServerTest
{
    /**
     * Raw bytes of the settings file as they were before the run; login with "remember me" writes
     * to it, and it is put back in stopServer.
     */
    private static byte[] savedSettings;
    /**
     * One server shared by all tests, so accounts made by earlier tests still exist.
     */
    private static StubServer server;
    /**
     * Shared counter for newUsername so that no two users in one run get the same name.
     */
    private static int nextUser;

    /**
     * Peers made by this test; JUnit makes a new instance for each test, so the list starts empty.
     */
    private final List<Peer> peers = new ArrayList<>();

    @BeforeAll
    static void startServerAndClient() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.start(); // points the client at this machine first
        // The port comes from the client's own host URL, so the client and server agree on it.
        server = StubServer.start("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort(), null);
        ClientHarness.setClientVersion("test"); // as from the packaged jar
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // The server closes before the settings file is restored, after every test has logged out.
        server.close();
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    @AfterEach
    void logOutEveryone() throws Exception
    {
        // Peers close before the client logs out, so they are gone before the next test creates
        // its own.
        for (final Peer peer : peers)
            peer.close();
        // The logout runs in its own FX call, and the reset below runs in a second call.
        ClientHarness.runOnFX(LogoutProcedure::execute);
        ClientHarness.runOnFX(() -> { // after what the receivers had queued
            // The current game, room and room controls go back to their starting state so the next
            // test's createRoomFromControls and list clicks work.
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
        // Registering also logs in; awaitLoggedIn needs the receiver from before the submit to
        // tell the new login apart.
        awaitLoggedIn(name, submitAuthPanel(name, PASSWORD, true, false));

        submitAuthPanel(name, "wrong-password", false, false);
        // A wrong password shows the login alert, and closeAlert returns its text.
        assertEquals(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"), closeAlert());

        submitAuthPanel(name, PASSWORD, true, false); // the name is taken now
        assertEquals(LanguageParser.getString("UI_ALERT_AUTH_REGISTER"), closeAlert());

        // A refused registration leaves the account usable with a plain login.
        awaitLoggedIn(name, submitAuthPanel(name, PASSWORD, false, false));
    }

    @Test
    void rememberMeLogsInWithTheSavedKey() throws Exception
    {
        final String name = newUsername();
        awaitLoggedIn(name, submitAuthPanel(name, PASSWORD, true, true));
        assertEquals(name, Settings.INSTANCE.getLastRememberedLoginUsername());
        // The saved key must differ from the password, so the password itself is never stored.
        assertNotEquals(PASSWORD, Settings.INSTANCE.getLastRememberedLoginKey());

        // the panel fills in the saved name and key itself
        awaitLoggedIn(name, submitAuthPanel(null, null, false, null));

        // without "remember me" the key is withdrawn
        awaitLoggedIn(name, submitAuthPanel(name, PASSWORD, false, false));
        // Logging in without "remember me" leaves an empty saved key.
        assertEquals("", Settings.INSTANCE.getLastRememberedLoginKey());
    }

    @Test
    void onlineCountAndOpenRoomsAreShown() throws Exception
    {
        logIn(newUsername(), true);
        final Peer host = peer();
        final int roomId = host.createRoom("open room");

        awaitFX(() -> UI.getTabRooms().getRoomListOpen().containsEntry(roomId));
        // The count is 2 because the client and the host peer are both online.
        awaitFX(() -> onlineLabel().getText().equals(LanguageParser.getString("UI_ROOM_INFO_ONLINE") + " 2"));
    }

    @Test
    void createRoomSendsItsSettingsToTheOthers() throws Exception
    {
        final String name = newUsername();
        logIn(name, true);
        final Peer other = peer();
        createRoomFromControls("Stand-in test");

        // The pattern accepts any values in the number fields, so a wrong value fails the exact
        // comparison below with a readable message instead of never matching.
        final String entry = other.awaitEntry("C\\|\\d+\\|" + name + "\\|[^|]*\\|\\d+\\|\\d+\\|\\d+\\|\\d+\\|\\d+");
        assertEquals("C|" + Player.getCurrentRoom().getRoomId() + "|" + name + "|Stand-in test|7|2|1|1|3", entry);
    }

    @Test
    void joinAndLeaveARoom() throws Exception
    {
        final String name = newUsername();
        logIn(name, true);
        final Peer host = peer();
        final int roomId = host.createRoom("join me");
        awaitFX(() -> UI.getTabRooms().getRoomListOpen().containsEntry(roomId));

        final OpenRoomEntry entry = (OpenRoomEntry) UI.getTabRooms().getRoomListOpen().getEntry(roomId);
        // A null event is passed to simulate a click on the entry.
        ClientHarness.runOnFX(() -> entry.getOnMouseClicked().handle(null));
        // The host sees the join broadcast with the client's name before the client's own room is
        // checked.
        host.awaitEntry("GJ\\|" + roomId + "\\|" + name);
        awaitFX(() -> Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId);

        // The Leave button is looked up inside the joined entry by its localized text.
        ClientHarness.runOnFX(() -> find(entry, Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_LEAVE_BUTTON"))).fire());
        host.awaitEntry("GL\\|" + roomId + "\\|" + name);
    }

    @Test
    void kickAGuest() throws Exception
    {
        logIn(newUsername(), true);
        final Peer guest = peer();
        final int roomId = createRoomFromControls("kick");
        // The guest joins with a plain request; "!1" is the success answer.
        assertEquals("!1", guest.request("GJ", "test|" + roomId).getPacketData());

        final OpenRoomPlayerEntry player = awaitPlayerEntry(guest.username);
        // The kick button is found by its symbol text inside the guest's player entry.
        ClientHarness.runOnFX(() -> find(player, Button.class, b -> b.getText().equals("\u2716")).fire());
        guest.awaitEntry("GK\\|" + roomId);
    }

    @Test
    void abandonARoom() throws Exception
    {
        logIn(newUsername(), true);
        final Peer other = peer();
        final int roomId = createRoomFromControls("abandon");
        // Waiting for the creation entry first ensures that the later abandon entry belongs to
        // this room.
        other.awaitEntry("C\\|" + roomId + "\\|.*");

        ClientHarness.runOnFX(() -> find(UI.getTabRooms().getControls().getControlsOpen(), Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_ABANDON_BUTTON"))).fire());
        other.awaitEntry("A\\|" + roomId);
        awaitFX(() -> Player.getCurrentRoom() == null);
    }

    @Test
    void startAGameUploadsBothDecksAndConnectsToTheGamePort() throws Exception
    {
        final String name = newUsername();
        logIn(name, true);
        final Peer guest = peer();
        final int roomId = createRoomFromControls("play");
        assertEquals("!1", guest.request("GJ", "test|" + roomId).getPacketData());

        final OpenRoomPlayerEntry player = awaitPlayerEntry(guest.username);
        ClientHarness.runOnFX(() -> find(player, Button.class,
                b -> b.getText().equals(LanguageParser.getString("UI_ROOM_START_GAME_BUTTON"))).fire());
        // The ready-start packet carries the host's name.
        assertEquals(name, guest.await("RS").getPacketData());
        assertEquals("!1", guest.request("GRS", String.valueOf(roomId)).getPacketData());
        guest.uploadDeck();

        final PacketParser set = guest.await("SET");
        // The first SET argument is the game port offset and the second is the game id, both
        // checked against the client's game below.
        final int portOffset = Integer.parseInt(set.getDataArgument(0));
        assertTrue(portOffset >= 1);
        // Waiting until the game has left CONNECTING ensures the client has taken the SET values.
        awaitFX(() -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING);
        assertEquals(portOffset, Game.getCurrentGame().getGameServerPortOffset());
        assertEquals(Integer.parseInt(set.getDataArgument(1)), Game.getCurrentGame().getGameId());
        // The game port is the send base plus the offset; an offset of 1 gives SV_PORT_GAME_SEND +
        // 1.
        assertEquals("!1", guest.game("C", "", new InetSocketAddress("127.0.0.1", NetConst.SV_PORT_GAME_SEND + portOffset))
                .getPacketData());
    }

    @Test
    void exitingLogsOut() throws Exception
    {
        logIn(newUsername(), true);
        final Peer other = peer();
        final int roomId = createRoomFromControls("exit");
        other.awaitEntry("C\\|" + roomId + "\\|.*");

        ClientHarness.runOnFX(LogoutProcedure::execute); // as Main.stop does
        // Logging out while hosting abandons the room, and the other player sees it.
        other.awaitEntry("A\\|" + roomId);
        // The other player's own session still answers a heartbeat after the client has left.
        assertEquals("1", other.heartbeat().getDataArgument(1));
    }

    // ---- the client (A) ----

    private static String newUsername()
    {
        // The pid part varies between runs and the counter varies within one; pid 12345 gives
        // "user345_0", then "user345_1".
        return "user" + ProcessHandle.current().pid() % 1000 + "_" + nextUser++;
    }

    /**
     * Fills a new sign-in panel and submits it; null values keep what the panel filled in itself.
     * @return The client's rooms receiver before, which a successful login replaces
     */
    private static RoomsReceiver submitAuthPanel(final String name, final String password, final boolean register,
            final Boolean remember) throws Exception
    {
        // A one-slot array lets the FX lambda hand the receiver back to this thread.
        final RoomsReceiver[] before = new RoomsReceiver[1];
        ClientHarness.runOnFX(() -> {
            // The receiver is read before submitting, because a successful login replaces it; it
            // is null when there is no network frame yet.
            before[0] = Player.getNetworkFrame() == null ? null : Player.getNetworkFrame().getRoomsReceiver();
            final HomePanelAuth panel = new HomePanelAuth();
            if (register)
                panel.toggleRegisterControls();
            if (name != null)
                ((TextField) panel.lookup(".text-field")).setText(name);
            if (password != null)
                ((PasswordField) panel.lookup(".password-field")).setText(password);
            // When remember is null, the box must already be ticked from the saved settings, which
            // proves the panel filled itself in.
            if (remember != null)
                ((CheckBox) panel.lookup(".check-box")).setSelected(remember);
            else
                assertTrue(((CheckBox) panel.lookup(".check-box")).isSelected());
            ((Button) panel.lookup(".button")).fire();
        });
        // This is the value set inside the FX call.
        return before[0];
    }

    /** Waits until the client logged in as this user (UserLoginService started a new rooms receiver). */
    private static void awaitLoggedIn(final String name, final RoomsReceiver before) throws Exception
    {
        // Comparing receiver identity keeps an earlier login under the same name from satisfying
        // the wait.
        awaitFX(() -> name.equals(Player.getUsername()) && Player.getNetworkFrame() != null
                && Player.getNetworkFrame().getRoomsReceiver() != before);
    }
    /** Creates a room with the room controls: format DIVA, per-turn 3 minutes, host starts, all flags. */
    @SuppressWarnings("unchecked")
    private static int createRoomFromControls(final String description) throws Exception
    {
        // Children are picked by position, so any change to the create controls' layout breaks
        // these indexes and casts.
        ClientHarness.runOnFX(() -> {
            final RoomsControlsCreate controls = UI.getTabRooms().getControls().getControlsCreate();
            final List<Node> children = controls.getChildren();
            ((TextField) children.get(1)).setText(description);
            ((ComboBox<String>) ((HBox) children.get(2)).getChildren().get(1)).getSelectionModel().select(3); // DIVA
            // The per-turn value goes straight into the settings, and the next combo box moves to
            // index 0 and then to 1, so a change is seen even when 1 was already selected.
            Settings.INSTANCE.getParser().updateValue("LAST_ROOM_TIME_LIMIT_PER_TURN_VALUE", "3");
            ((ComboBox<String>) ((HBox) children.get(3)).getChildren().get(1)).getSelectionModel().select(0);
            ((ComboBox<String>) ((HBox) children.get(3)).getChildren().get(1)).getSelectionModel().select(1);
            ((ComboBox<String>) ((HBox) children.get(5)).getChildren().get(1)).getSelectionModel().select(1);
            // Children 6 to 8 are the flag check boxes; child 0 is the create button.
            for (int i = 6; i <= 8; i++)
                ((CheckBox) children.get(i)).setSelected(true);
            ((Button) children.get(0)).fire();
        });
        // The room id can only be read once the client has received its room from the server.
        awaitFX(() -> Player.getCurrentRoom() != null);
        return Player.getCurrentRoom().getRoomId();
    }

    private static OpenRoomPlayerEntry awaitPlayerEntry(final String username) throws Exception
    {
        final OpenRoomPlayerEntry[] entry = new OpenRoomPlayerEntry[1];
        // The assignment inside the condition keeps the found entry once the wait succeeds.
        awaitFX(() -> (entry[0] = find(UI.getTabRooms().getControls().getControlsOpen(), OpenRoomPlayerEntry.class,
                e -> e.getUsername().equals(username))) != null);
        return entry[0];
    }

    private static Label onlineLabel()
    {
        // The label is matched by the localized prefix, because its text also ends with the count.
        return find(UI.getTabRooms().getControls().getNode(), Label.class,
                l -> l.getText() != null && l.getText().startsWith(LanguageParser.getString("UI_ROOM_INFO_ONLINE")));
    }

    // ---- the second player (B): plain packets ----

    private Peer peer() throws Exception
    {
        // Each peer is recorded so logOutEveryone closes it after the test.
        final Peer peer = new Peer(newUsername());
        peers.add(peer);
        return peer;
    }
}
