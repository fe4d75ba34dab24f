/*
 * Runs four end-to-end checks of the client against a stub server: a spectator following a live
 * game from the Live tab, a player rejoining by signing in again, port reuse after a game ends,
 * and the game chat. Setup saves the settings file, points the client at this machine, and starts
 * the client harness and the server. Each test builds a LiveGame of two packet-level peers that
 * plays up to the first player's draw, and leaves the game and rooms afterwards. The one static
 * server serves every test, so port offsets and rejoin state carry over from test to test.
 */
package stubs.server;

import static open.batoru.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.PlayerField;
import open.batoru.networking.ChatClient;
import open.batoru.networking.LogoutProcedure;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;
import stubs.server.StandInHarness.Peer;

/**
 * Jobs of the client with a game that goes on at the stand-in server, played by two players of plain packets: a third
 * client spectates it from the Live tab, and a player who signs in again with the client rejoins it.
 */
class LiveGameJobsTest
{
    /**
     * Raw bytes of the settings file, read before pointAtThisMachine changes it and written back
     * in stopServer.
     */
    private static byte[] savedSettings;
    private static StubServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.pointAtThisMachine();
        ClientHarness.start();
        // The server listens on the port of the client's host URL, so the client's HTTP services
        // reach it.
        server = StubServer.start("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort(), null);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // The client's game is closed and its session logged out on the FX thread, before the
        // server they talk to is closed.
        ClientHarness.runOnFX(() -> {
            ClientHarness.closeCurrentGame();
            LogoutProcedure.execute();
        });
        server.close();
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    @AfterEach
    void leaveTheGameAndTheRooms() throws Exception
    {
        // Runs after each test, so the next test signs in with no game or room still open in the
        // client.
        ClientHarness.leaveTheGameAndTheRooms();
    }

    /** A game between two plain players through the rooms port, up to the first player's draw. */
    private record LiveGame(Peer host, Peer guest, int roomId, int gameId, int portOffset, InetSocketAddress game)
            implements AutoCloseable
    {
        /**
         * Drives both peers through the rooms protocol in the order the server needs. The host
         * creates a room and the guest joins. The host sends RS with the guest's name, and the
         * guest waits for that push before sending GRS. Once both decks are up, SET carries the
         * port offset and the game id. The game port is SV_PORT_GAME_SEND plus the offset, so
         * offset 2 gives SV_PORT_GAME_SEND + 2.
         */
        static LiveGame start() throws Exception
        {
            // Names must differ from earlier runs and earlier tests on the shared server; pid
            // 41237 and a nanoTime ending in 55555 give "237_55555".
            final String suffix = ProcessHandle.current().pid() % 1000 + "_" + System.nanoTime() % 100000;
            final Peer host = new Peer("host" + suffix);
            final Peer guest = new Peer("guest" + suffix);
            // The reply's data is the new room id, kept as text for the later requests and parsed
            // when the record is built.
            final String roomId = host.request("RC", "0.20.0|live|1|0|1|0|0").getPacketData();
            guest.request("GJ", "0.20.0|" + roomId);
            host.request("RS", "0.20.0|" + guest.username);
            guest.await("RS");
            guest.request("GRS", roomId);
            host.await("GRS");
            host.uploadDeck();
            guest.uploadDeck();
            // SET arrives on the host's login socket only after both uploads.
            final PacketParser set = host.await("SET");
            final int portOffset = Integer.parseInt(set.getDataArgument(0));
            final InetSocketAddress game = new InetSocketAddress("127.0.0.1", NetConst.SV_PORT_GAME_SEND + portOffset);
            final LiveGame live = new LiveGame(host, guest, Integer.parseInt(roomId), Integer.parseInt(set.getDataArgument(1)),
                    portOffset, game);
            // Each player connects with C at the game port; game() returns once that player's CX
            // arrives.
            for (final Peer player : new Peer[] {host, guest})
                player.game("C", "", game);
            // Both answer requests 1 and 2, the LRIG and hand opening, in order, before the
            // selection step.
            for (final Peer player : new Peer[] {host, guest}) {
                player.game("RQ", "|1|ActionOpenLRIG", game);
                player.game("RQ", "|2|ActionOpenHand", game);
            }
            // The host's selection goes out without waiting, so the guest's can follow; the host
            // reads its own SELCX afterwards, skipping any pushes before it.
            Packets.send(host.gameSocket, game, "SELC", host.keyHash + "|3");
            guest.game("SELC", "|3", game);
            host.gameReply("SELCX");
            // After request 4 the game rests at the first player's draw, with a hand of 6 and 7
            // life cloth cards, which the tests check.
            for (final Peer player : new Peer[] {host, guest})
                player.game("RQ", "|4|ActionDraw", game);
            return live;
        }

        @Override
        public void close()
        {
            // Each close logs that peer out at the gateway and closes its sockets, even if the
            // logout send throws.
            host.close();
            guest.close();
        }
    }

    @Test
    void aThirdClientSpectatesFromTheLiveTabAndFollowsTheGame() throws Exception
    {
        // The try block closes both peers even when an assertion fails.
        try (LiveGame live = LiveGame.start()) {
            // The name is new for each game id, so it is registered first.
            StandInHarness.logIn("watcher" + live.gameId(), true);
            // the Live tab lists the game once its first turn is counted; a click starts watching it
            assertTrue(waitFor(20000, () -> UI.getTabRooms().getRoomListLive().containsEntry(live.roomId())
                    && UI.getTabRooms().getRoomListLive().getEntry(live.roomId()).getRoom().getTurnCountProperty().get() == 1));
            // A synthetic single primary-button click, fired on the FX thread at the game's entry.
            ClientHarness.runOnFX(() -> UI.getTabRooms().getRoomListLive().getEntry(live.roomId()).fireEvent(new MouseEvent(
                    MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                    true, false, false, false, false, false, null)));
            // A one-element array lets the lambda keep the field it found for the later checks,
            // since lambdas capture only effectively final locals.
            final PlayerField[] field = new PlayerField[1];
            // The && chain short-circuits, so field[0] is assigned only once the field scene
            // exists.
            assertTrue(waitFor(20000, () -> Game.getCurrentGame() != null && Game.getCurrentGame().isNeutralPerspectiveGame()
                    && UI.getTabGame().getFieldScene() != null
                    && (field[0] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()).getHand() != null
                    && field[0].getHand().getTotalCards() == 6 && field[0].getLifeClothZone().getTotalCards() == 7),
                    "the spectator caught up with the first player's draw");
            assertTrue(waitFor(20000, () -> UI.getTabRooms().getRoomListLive().getEntry(live.roomId()).getRoom()
                    .getSpectatorCountProperty().get() == 1), "the Live list counts the one who watches");

            // the game goes on: the first player charges nothing, then both ask for the level 0 grow
            live.host().game("SELC", "|7|0", live.game());
            live.guest().game("RQ", "|7|ActionEnerCharge", live.game());
            // Each poll records the spectator queue's last order, and the wait ends once that
            // order is ActionGrow. Both players then answer that same order.
            final int[] growOrder = new int[1];
            assertTrue(waitFor(20000, () -> "ActionGrow".equals(Game.getCurrentGame().getActionQueue().getActionClassName(
                    growOrder[0] = Game.getCurrentGame().getActionQueue().getLastOrder()))), "the spectator waits at the grow");
            // The reply's second argument names the grown card; the part before the first "~" is
            // its id, so "123~x" gives 123.
            final String grown = live.host().game("RQ", "|" + growOrder[0] + "|ActionGrow", live.game()).getDataArgument(1);
            live.guest().game("RQ", "|" + growOrder[0] + "|ActionGrow", live.game());
            assertTrue(waitFor(20000, () -> field[0].getLRIGZone().getTopCard().getCardIndex().getId()
                    == Integer.parseInt(grown.split("~")[0])), "followed live: the grown LRIG is shown");

            // the first player gives up in its main phase, where the spectator waits after the grow phase's own steps
            assertTrue(waitFor(20000, () -> Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId()
                    == GameConst.GamePhase.MAIN && !Game.getCurrentGame().getActionQueue().isBusy()));
            live.host().game("GG", "", live.game());
            assertTrue(waitFor(20000, () -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME),
                    "the spectator sees the game's end");
        }
    }

    @Test
    void signingInAgainDuringAGameRejoinsItWhereItWas() throws Exception
    {
        try (LiveGame live = LiveGame.start()) {
            // the host's player signs in again with the client
            final String key = StandInHarness.logIn(live.host().username, false);
            // Waits until the client holds the same game id, has no fake receiver, and shows a
            // 6-card hand.
            assertTrue(waitFor(20000, () -> Game.getCurrentGame() != null && Game.getCurrentGame().getGameId() == live.gameId()
                    && Game.getCurrentGame().getFakeReceiver() == null && UI.getTabGame().getFieldScene() != null
                    && UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand() != null
                    && UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand().getTotalCards() == 6),
                    "fast-forwarded through the first draw");
            // The rejoined game talks to the same port offset as the running game.
            assertEquals(live.portOffset(), Game.getCurrentGame().getGameServerPortOffset());
            assertEquals(key, Player.getKeyHash());

            // live again: the opponent's surrender reaches the client
            live.guest().game("GG", "", live.game());
            assertTrue(waitFor(20000, () -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME));
            // Once the game has ended, the server holds no game for the host's name to rejoin.
            assertNull(server.getRoomServer().getGameToRejoin(live.host().username), "a finished game is not rejoined");
        }
    }

    @Test
    void theNextGameTakesTheFinishedGamesPort() throws Exception
    {
        // Declared outside the first try, so the offset outlives the first game's close.
        final int portOffset;
        try (LiveGame live = LiveGame.start()) {
            portOffset = live.portOffset();
            live.guest().game("GG", "", live.game());
            // the end reaches the other player, who confirms it as the client does
            final PacketParser gg = live.host().gameReply("GG");
            Packets.send(live.host().gameSocket, live.game(), "RRX", live.host().keyHash + "|" + gg.getDataArgument(0));
            // The probe can bind to the game address only after the server has released it. The
            // probe's own socket is closed at once, so the next game can bind there.
            assertTrue(waitFor(5000, () -> {
                try (DatagramSocket probe = new DatagramSocket(live.game())) {
                    return true;
                } catch (SocketException ex) {
                    return false;
                }
            }), "the finished game's port is closed");
        }
        try (LiveGame next = LiveGame.start()) {
            // the lowest free offset: the finished game's, or a lower one that an earlier test's game freed since
            assertTrue(next.portOffset() <= portOffset, "the next game takes it");
        }
    }

    @Test
    void theGameChatEchoesToBothPlayersWithTheGameTime() throws Exception
    {
        try (LiveGame live = LiveGame.start()) {
            // The chat listens one port above the game port.
            final int port = NetConst.SV_PORT_GAME_SEND + live.portOffset() + 1;
            final BlockingQueue<String> hostLines = new LinkedBlockingQueue<>();
            final BlockingQueue<String> guestLines = new LinkedBlockingQueue<>();
            final ChatClient hostChat = new ChatClient(listener(hostLines));
            final ChatClient guestChat = new ChatClient(listener(guestLines));
            hostChat.connect(port, live.host().keyHash);
            // poll gives null after 5 s, failing the equality; a null in the later matches calls
            // throws instead, which also fails the test.
            assertEquals("connected", hostLines.poll(5, TimeUnit.SECONDS));
            guestChat.connect(port, live.guest().keyHash);
            assertEquals("connected", guestLines.poll(5, TimeUnit.SECONDS));
            // Notices carry an empty name, so the line starts with "|", and the seconds part must
            // be digits.
            assertTrue(hostLines.poll(5, TimeUnit.SECONDS).matches("\\|\\d+\\|UI_GAME_CHAT_PLAYER_CONNECT"));

            // get blocks until the send completes or times out after 5 s.
            hostChat.sendMessage("good luck").get(5, TimeUnit.SECONDS);
            // The username goes into the regex unescaped, which matches only while the name has no
            // regex metacharacters.
            final String line = live.host().username + "\\|\\d+\\|good luck";
            assertTrue(hostLines.poll(5, TimeUnit.SECONDS).matches(line));
            assertTrue(guestLines.poll(5, TimeUnit.SECONDS).matches(line));

            // Only the host, still connected, receives the guest's disconnect notice.
            guestChat.disconnect();
            assertTrue(hostLines.poll(5, TimeUnit.SECONDS).matches("\\|\\d+\\|UI_GAME_CHAT_PLAYER_DISCONNECT"));
            hostChat.disconnect();
        }
    }

    /**
     * Turns chat callbacks into lines in a queue the test polls. Disconnect callbacks add nothing,
     * so a client's own disconnect cannot be awaited.
     */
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
                // Lines take the form name|seconds|message, the shape the test's regexes expect.
                lines.add(name + "|" + seconds + "|" + message);
            }

            @Override
            public void onChatDisconnected(final int status, final String reason)
            {
            }
        };
    }
}
