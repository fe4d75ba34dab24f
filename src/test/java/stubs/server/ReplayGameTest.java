/*
 * Runs end-to-end client tests in which the client plays a real game as host against a
 * GameSession, while a bare DatagramSocket plays the guest by sending raw tokens. A StubServer
 * answers at the client's rooms address, and each LiveGame wires the session, the guest socket and
 * the client's Game together, then plays scripted turns. The helpers waitForIdle, waitForAction
 * and passUntil read the client's action queue, so each guest packet carries the order number the
 * game expects next. Each test ends the game by a GG surrender or by guest silence, then checks
 * the replay file, the Saved and Recent lists, playback controls or reconnection. Static state set
 * in BeforeAll is restored in AfterAll, and AfterEach leaves the game and rooms between tests.
 */
package stubs.server;

import static open.batoru.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.phases.AttackPhasePreDef;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.PlayerField;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.game.overlay.OverlayReplayControls;
import open.batoru.networking.GameReceiver;
import open.batoru.networking.NetConst;
import open.batoru.networking.NetworkFrame;
import open.batoru.networking.PacketParser;
import open.batoru.networking.RoomsReceiver;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RecentGameEntry;
import open.batoru.ui.rooms.RoomList;
import open.batoru.ui.rooms.SavedGameEntry;

/**
 * A game the client plays against the stand-in's game port (the guest is plain packets) is saved when it ends and
 * watched again on the Game tab, as Home's "watch a replay" and the Saved list start it.
 */
class ReplayGameTest
{
    /**
     * Key of the client's player: given to the session's host PlayerInfo and set as Player's key
     * hash, so the session and the client agree on the host.
     */
    private static final String HOST_KEY = "REPLAYHOSTKEY";
    /**
     * Prefixed to every guest packet's data so the session attributes it to the guest's
     * PlayerInfo.
     */
    private static final String GUEST_KEY = "REPLAYGUESTKEY";
    /**
     * Bytes of the settings file read before pointAtThisMachine rewrites it, so AfterAll can write
     * the user's settings back unchanged.
     */
    private static byte[] savedSettings;
    /**
     * Client version as it was before BeforeAll replaced it, restored in AfterAll.
     */
    private static String savedVersion;
    /**
     * One server shared by every test in the class, started once and closed in AfterAll.
     */
    private static StubServer server;

    /**
     * Order matters: the settings must be saved before being repointed, and the address assertion
     * must hold before the server binds, because the server takes its port from
     * NetConst.SV_HOST_URL as the client now sees it.
     */
    @BeforeAll
    static void serveAtTheClientsAddress() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.pointAtThisMachine();
        assertEquals("127.0.0.1", NetConst.SV_HOST_ADDRESS, "settings must point the client at this machine first");
        // Sets the system property named by GameSession.ADDRESS_PROPERTY to the loopback address,
        // so the sessions created by the tests use the same local address as the server.
        System.setProperty(GameSession.ADDRESS_PROPERTY, "127.0.0.1");
        ClientHarness.start();
        server = StubServer.start("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort(), null);
        ReplayRecorder.getDefaultFolder();

        savedVersion = ClientHarness.setClientVersion(ReplayRecorder.DEFAULT_VERSION); // the games here are not started by the rooms port
    }

    /**
     * Undoes BeforeAll: the server is closed first, then the version is restored, any game still
     * open is closed on the FX thread, and the settings file is written back.
     */
    @AfterAll
    static void stopServing() throws Exception
    {
        server.close();
        ClientHarness.setClientVersion(savedVersion);
        ClientHarness.runOnFX(ClientHarness::closeCurrentGame);
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    /**
     * Runs after each test so the next test's LiveGame starts without a current game or joined
     * room left behind.
     */
    @AfterEach
    void leaveTheGameAndTheRooms() throws Exception
    {
        ClientHarness.leaveTheGameAndTheRooms();
    }

    /** The client's own game as host against a guest of plain packets, played up to the host's first draw. */
    private static final class LiveGame implements AutoCloseable
    {
        /**
         * Random id from 980000 to 989999; for example nextInt returning 42 gives 980042, and the
         * auto-saved replay is then replays/game-980042.replay.
         */
        final int gameId = 980_000 + new Random().nextInt(10_000);
        final int roomId = gameId; // apart from the rooms of other tests in the client's room list
        /**
         * Server side of the game. It holds both players and answers the guest socket and the
         * client's connection on ports derived from portOffset.
         */
        final GameSession session;
        /**
         * The guest player: every guest action is a datagram sent from this socket, and replies
         * are read back from it.
         */
        final DatagramSocket guest;
        /**
         * Network frame installed as Player's frame before connecting; close stops it.
         */
        final NetworkFrame frame = new NetworkFrame();
        /**
         * Card ids of the host's six-card hand, filled on the FX thread at the end of the
         * constructor; the tests compare them as a set with the hand dealt by a replay or a
         * reconnect.
         */
        final List<Integer> hand = new ArrayList<>();
        /** The guest's opening hand, as {@code id~img}. */
        final List<String> guestHand;

        /**
         * Brings the game to the host's first draw. The guest connects first, then the client's
         * Game connects and starts its setup actions. The guest answers orders 1 to 3, the host's
         * open window is confirmed, and the constructor returns only once the host holds six cards
         * and the game is IN_PROGRESS.
         */
        LiveGame() throws Exception
        {
            // Always odd, from 301 to 899; for example nextInt returning 5 gives 311.
            final int portOffset = 301 + 2 * new Random().nextInt(300); // away from the other tests' games
            // Room id and host name match the Room built for the client's Game below, so the
            // client and the session describe the same room.
            final RoomInfo info = new RoomInfo(roomId, "replay", 1, 0, 1, 0, 0, "alice");
            info.setGuestUsername("bob");
            // The session gets a fixed seed, but the tests read the guest's hand from its reply
            // instead of assuming it.
            session = new GameSession(portOffset, gameId, info, player("alice", HOST_KEY), player("bob", GUEST_KEY), new Random(3));
            guest = new DatagramSocket();
            // Five-second timeout, so send(...) throws SocketTimeoutException instead of blocking
            // forever when no reply comes.
            guest.setSoTimeout(5000);
            // The guest must be connected and acknowledged with "!1" before the host's client
            // joins.
            assertEquals("!1", send("C", GUEST_KEY).getPacketData());

            // the host: the client's game, as RoomsControlsOpen.connectToGame starts it
            final Game game = new Game(portOffset, gameId, GamePlayerRole.HOST, new Room(roomId, 1, CardConst.PlayFormat.ALLSTAR,
                    Room.StartingPlayer.HOST, Room.TimeLimit.UNLIMITED, 0, "alice"));
            // Player's static name, key and frame must be set before the connect attempt sends,
            // because the attempt and the receiver run as this player.
            Player.setUsername("alice");
            Player.setKeyHash(HOST_KEY);
            Player.setNetworkFrame(frame);
            final GameSendPlayerConnectAttempt attempt = new GameSendPlayerConnectAttempt(portOffset);
            attempt.send();
            // On the FX thread the tab is prepared before the game is made current, and GAME_SETUP
            // is set before initNewGame. The receiver starts on the attempt's socket before
            // initStartActions, so replies to the start actions are received.
            ClientHarness.runOnFX(() -> {
                UI.getTabGame().prepareNewGame("alice", "bob");
                Game.setCurrentGame(game);
                game.setGameState(Game.GameState.GAME_SETUP);
                UI.getTabGame().initNewGame();
                frame.startGameReceiver(new GameReceiver(attempt.getSocket(), portOffset));
                game.initStartActions();
            });
            // The guest answers start-action orders 1 and 2 in turn; each send blocks until the
            // session replies.
            send("RQ", GUEST_KEY + "|1|ActionOpenLRIG");
            final PacketParser openHand = send("RQ", GUEST_KEY + "|2|ActionOpenHand");
            // The reply is split on '|' and indices 1 to 5 are kept; for a reply "t|a|b|c|d|e" the
            // guest's hand is a, b, c, d and e.
            guestHand = List.of(openHand.getPacketData().split("\\|")).subList(1, 6);
            // Packets.send only sends and reads no reply, unlike send(...).
            Packets.send(guest, server(), "SELC", GUEST_KEY + "|3");
            // Waits for the host's open window to show a button, then fires the first one found.
            assertTrue(waitFor(20000, () -> UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookup(".button") != null));
            ClientHarness.runOnFX(() -> ((Button) UI.getTabGame().getFieldSceneOverlay().getWindowsNode()
                    .lookup(".button")).fire());
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // Both conditions are needed: six cards in hand and the IN_PROGRESS state.
            assertTrue(waitFor(20000, () -> field.getHand().getTotalCards() == 6 && game.getGameState() == Game.GameState.IN_PROGRESS));
            // Zone card lists are read on the FX thread, where the scene graph is updated.
            ClientHarness.runOnFX(() -> field.getHand().getZoneCardList().forEach(card3D -> hand.add(card3D.getCardIndex().getId())));
        }

        /**
         * Plays on up to the guest's grow on turn 2: the host charges nothing, grows from level 0 and passes, the guest
         * draws, charges nothing and grows from level 0.
         */
        void playToTheGuestsGrow() throws Exception
        {
            // Each guest RQ repeats the order of the host's action that the client waits at, as
            // read by waitForAction.
            final Game game = Game.getCurrentGame();
            // Firing the window's first button answers the host's manual charge; the docs above
            // describe this as charging nothing.
            final int ener = waitForAction(game, "ActionManualEnerCharge");
            ClientHarness.runOnFX(() -> ((Button) UI.getTabGame().getFieldSceneOverlay().getWindowsNode()
                    .lookup(".button")).fire());
            send("RQ", GUEST_KEY + "|" + ener + "|ActionEnerCharge");
            send("RQ", GUEST_KEY + "|" + waitForAction(game, "ActionGrow") + "|ActionGrow");

            // the host's client grew into its level 1 LRIG and keeps the levels 2 and 3 in its LRIG deck
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // The image set is read from the top card of the host's LRIG zone, polled until the
            // grow has been applied.
            assertTrue(waitFor(20000, () -> "OBS-D1-002".equals(field.getLRIGZone().getTopCard().getCardIndex().getImageSet())));
            // lrigDeck sorts the image sets, so this comparison does not depend on the zone's
            // order.
            assertEquals(List.of("OBS-D1-003", "OBS-D1-004"), lrigDeck(field));

            // Advancing only in MAIN with an idle queue keeps onManualPhaseNext from being issued
            // while an action is still running.
            assertTrue(waitFor(20000, () -> game.getGameRules().getPhaseList().getCurrentPhase().getId() == GameConst.GamePhase.MAIN
                    && !game.getActionQueue().isBusy()));
            ClientHarness.runOnFX(() -> game.getPlayerControl().onManualPhaseNext());
            send("RQ", GUEST_KEY + "|" + waitForAction(game, "ActionDraw") + "|ActionDraw");
            // Guest answers its ener charge selection with "0", which the doc above describes as
            // charging nothing.
            send("SELC", GUEST_KEY + "|" + waitForAction(game, "ActionEnerCharge") + "|0");
            final int grow = waitForAction(game, "ActionGrow");
            send("RQ", GUEST_KEY + "|" + grow + "|ActionGrow");
            final PlayerField top = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField();
            assertTrue(waitFor(20000, () -> "OBS-D1-002".equals(top.getLRIGZone().getTopCard().getCardIndex().getImageSet())));
        }

        /**
         * Plays on from the guest's grow up to the host's SIGNI attack step on turn 5: the guest puts a level 1 SIGNI
         * on the field and passes its phases, the host passes its defense, draws, charges a hand card, grows from
         * level 1 into level 2 paying the cost with that ener, puts a SIGNI opposite the guest's and passes its
         * phases; the guest draws, charges nothing, skips its grow, passes its phases and discards down to six cards;
         * the host charges nothing, skips its grow into level 3 with the grow window's Skip button and passes its main
         * phase, and the guest passes its defense step.
         */
        void playToTheHostsSIGNIAttack() throws Exception
        {
            final Game game = Game.getCurrentGame();
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // Takes the first guest card whose image set matches the regex; orElseThrow fails the
            // test if the opening hand has none.
            final String signi = guestHand.stream().filter(spec -> spec.matches(".*~OBS-D1-00[5-9]")).findFirst().orElseThrow();
            // The SIGNI packet uses the next order after the last one seen once the client idles
            // in MAIN. Its data carries the card id, taken before '~' in the id~img spec.
            Packets.send(guest, server(), "SIGNI", GUEST_KEY + "|" + (waitForIdle(game, GameConst.GamePhase.MAIN) + 1) + "|" + signi.split("~")[0] + "|1");
            final PlayerField top = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField();
            assertTrue(waitFor(20000, () -> top.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getTotalCards() == 1), "the guest's SIGNI is on the field");

            // turn 3: a hand card to the ener zone, then the grow into level 2 pays its white ener with it
            final int ener = passUntil(game, "ActionManualEnerCharge");
            // Clicks the host's first hand card for the charge. Confirm is fired only when
            // auto-confirm is off, because otherwise no confirm button shows and windowButton
            // would throw.
            ClientHarness.runOnFX(() -> {
                game.getPlayerControl().onCardClicked(field.getHand().getZoneCardList().getFirst());
                if (!Settings.INSTANCE.shouldAutoConfirmChosenCards())
                    windowButton(OverlayConst.BUTTON_TEXT_CONFIRM).fire();
            });
            // The guest acknowledges the charge with the same order, which lets the host's grow
            // start.
            send("RQ", GUEST_KEY + "|" + ener + "|ActionEnerCharge");
            final int grow = waitForAction(game, "ActionManualGrow");
            // The ener card's node must have children before the next step looks among them for
            // the FieldZoneEnerGroup; without this wait, orElseThrow could fail.
            assertTrue(waitFor(20000, () -> field.getEnerZone().getTotalCards() == 1
                    && !field.getEnerZone().getZoneCardList().getFirst().getChildren().isEmpty()));
            ClientHarness.runOnFX(() -> {
                // Clicks the first colour of the charged card's ener group to pay the grow cost,
                // then confirms the payment.
                final FieldZoneEnerGroup group = (FieldZoneEnerGroup) field.getEnerZone().getZoneCardList().getFirst()
                        .getChildren().stream().filter(node -> node instanceof FieldZoneEnerGroup).findFirst().orElseThrow();
                game.getPlayerControl().onEnerColorClicked(group.getEnerColorsList().getFirst());
                windowButton(OverlayConst.BUTTON_TEXT_CONFIRM).fire();
            });
            send("RQ", GUEST_KEY + "|" + grow + "|ActionGrow");
            // Level 2 must be on top and the ener zone empty at the same time, which shows the
            // grow consumed the charged card.
            assertTrue(waitFor(20000, () -> "OBS-D1-003".equals(field.getLRIGZone().getTopCard().getCardIndex().getImageSet())
                    && field.getEnerZone().getTotalCards() == 0), "grown into level 2, the ener paid");
            assertEquals(List.of("OBS-D1-004"), lrigDeck(field), "the level 3 LRIG stays in the LRIG deck");

            // Its result is not needed here; the call only waits until the host can act in MAIN
            // again.
            waitForIdle(game, GameConst.GamePhase.MAIN);
            // Clicks the first hand card whose image set matches the SIGNI regex, then clicks the
            // centre SIGNI zone as its target.
            ClientHarness.runOnFX(() -> {
                game.getPlayerControl().onCardClicked(field.getHand().getZoneCardList().stream()
                        .filter(card3D -> card3D.getCardIndex().getImageSet().matches("OBS-D1-00[5-9]")).findFirst().orElseThrow());
                game.getPlayerControl().onZoneClicked(field.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER));
            });
            assertTrue(waitFor(20000, () -> field.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getTotalCards() == 1));

            // turn 4: the guest keeps six cards of its four opening ones left and the two it draws
            send("RQ", GUEST_KEY + "|" + passUntil(game, "ActionDraw") + "|ActionDraw");
            send("SELC", GUEST_KEY + "|" + waitForAction(game, "ActionEnerCharge") + "|0");
            // The guest answers its grow with a PAY packet whose data is "!1"; the doc above
            // describes this as skipping the grow.
            send("PAY", GUEST_KEY + "|" + waitForAction(game, "ActionGrow") + "|!1");
            // Two card ids other than the played SIGNI, taken in hand order; for hand specs [a~x,
            // s~y, b~z, ...] with signi s~y the list is [a, b], and the packet data ends with
            // "|a|b".
            final List<String> discarded = guestHand.stream().filter(spec -> !spec.equals(signi)).limit(2)
                    .map(spec -> spec.split("~")[0]).toList();
            send("SELC", GUEST_KEY + "|" + passUntil(game, "ActionDiscard") + "|" + String.join("|", discarded));

            // turn 5: the host charges nothing and skips its grow
            final int charge = passUntil(game, "ActionManualEnerCharge");
            ClientHarness.runOnFX(() -> ((Button) UI.getTabGame().getFieldSceneOverlay().getWindowsNode()
                    .lookup(".button")).fire());
            send("RQ", GUEST_KEY + "|" + charge + "|ActionEnerCharge");
            final int skipped = waitForAction(game, "ActionManualGrow");
            // The Skip label comes from LanguageParser, so the button is matched in whatever
            // language the client uses.
            final String skip = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");
            // The grow window may not be built when ActionManualGrow is queued, so the test waits
            // until a Skip button is present before firing it.
            assertTrue(waitFor(20000, () -> UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookupAll(".button").stream()
                    .anyMatch(node -> node instanceof Button b && b.getText().equals(skip))));
            ClientHarness.runOnFX(() -> windowButton(skip).fire());
            send("RQ", GUEST_KEY + "|" + skipped + "|ActionGrow");
            waitForIdle(game, GameConst.GamePhase.MAIN);
            // After the skip the host's LRIG top card is still the level 2 image set.
            assertEquals("OBS-D1-003", field.getLRIGZone().getTopCard().getCardIndex().getImageSet(), "the grow was skipped");
            // The host passes MAIN, then ATTACK_PRE, and the client moves on to the guest's
            // defense step.
            ClientHarness.runOnFX(() -> game.getPlayerControl().onManualPhaseNext());
            waitForIdle(game, GameConst.GamePhase.ATTACK_PRE);
            ClientHarness.runOnFX(() -> game.getPlayerControl().onManualPhaseNext());
            // The guest passes its defense with the next order after ATTACK_DEF settles, leaving
            // the host in ATTACK_SIGNI.
            Packets.send(guest, server(), "PASS", GUEST_KEY + "|" + (waitForIdle(game, GameConst.GamePhase.ATTACK_DEF) + 1));
            waitForIdle(game, GameConst.GamePhase.ATTACK_SIGNI);
        }

        /** Attacks with the host's SIGNI, and waits for its battle with the guest's to end. */
        void attackWithTheHostsSIGNI() throws Exception
        {
            final Game game = Game.getCurrentGame();
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // Clicking the host's centre SIGNI during ATTACK_SIGNI starts its attack.
            ClientHarness.runOnFX(() -> game.getPlayerControl().onCardClicked(
                    field.getSIGNIZone(GameConst.SIGNIZonePosition.CENTER).getTopCard()));
            // Waits until an ActionAttackBattle is queued, then until the client is idle in
            // ATTACK_SIGNI again, which marks the battle's end.
            waitForAction(game, "ActionAttackBattle");
            waitForIdle(game, GameConst.GamePhase.ATTACK_SIGNI);
        }

        /**
         * Passes the main and attack phases, each by the player the client waits for, until the client waits at an
         * action of a class, and returns its order.
         */
        int passUntil(final Game game, final String className) throws Exception
        {
            // Each pass advances the queue, and the loop ends only when the awaited action class
            // is the last queued action.
            while (true) {
                // With a null phase, waitForIdle returns either at an action of className or when
                // the client idles in MAIN or an attack phase.
                final int last = waitForIdle(game, null, className);
                if (className.equals(game.getActionQueue().getActionClassName(last)))
                    return last;
                final Phase phase = game.getGameRules().getPhaseList().getCurrentPhase();
                // During an AttackPhasePreDef the phase's role user is the one waited on;
                // otherwise it is the turn player. A HOST pass goes through the client's controls,
                // and a guest pass is a PASS packet with the next order.
                if ((phase instanceof AttackPhasePreDef p ? p.getRoleUser() : game.getGameRules().getTurnPlayer()) == GamePlayerRole.HOST)
                    ClientHarness.runOnFX(() -> game.getPlayerControl().onManualPhaseNext());
                else
                    Packets.send(guest, server(), "PASS", GUEST_KEY + "|" + (last + 1));
                // Waiting for the last order to rise keeps the next waitForIdle from settling on
                // the same state and passing twice at one order.
                assertTrue(waitFor(20000, () -> game.getActionQueue().getLastOrder() > last));
            }
        }

        InetSocketAddress server()
        {
            // The session's game port is SV_PORT_GAME_SEND plus this game's offset; for offset 311
            // that is SV_PORT_GAME_SEND + 311.
            return new InetSocketAddress("127.0.0.1", NetConst.SV_PORT_GAME_SEND + session.getPortOffset());
        }

        /** Sends a packet from the guest and returns the reply, skipping pushes. */
        PacketParser send(final String token, final String data) throws IOException
        {
            // For every token except GG the first packet received is returned. For GG, packets are
            // read until one whose token is GGX. A receive that waits past the socket's
            // five-second timeout throws.
            Packets.send(guest, server(), token, data);
            while (true) {
                final DatagramPacket packet = Packets.newReceivePacket();
                guest.receive(packet);
                final PacketParser pp = Packets.parse(packet);
                if (pp.getPacketDataToken().equals(token + "X") || !token.equals("GG"))
                    return pp;
            }
        }

        @Override
        public void close() throws Exception
        {
            // Both the LiveGame's frame and the frame Player holds at close are stopped. The
            // session is closed next, and the guest socket last.
            frame.stopAll();
            Player.getNetworkFrame().stopAll();
            session.close();
            guest.close();
        }
    }

    @Test
    void aGamePlayedAgainstTheStandInIsSavedAtItsEndAndWatchedAgain() throws Exception
    {
        final List<Integer> liveHand;
        final Path saved;
        // The user's auto-save setting is restored in the finally block whatever the test's
        // outcome.
        final boolean autoSave = Settings.INSTANCE.shouldAutoSaveReplays();
        Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", "1");
        // Try-with-resources closes the sockets and session before playback starts, so the replay
        // runs with no live connection.
        try (LiveGame live = new LiveGame()) {
            liveHand = live.hand;
            // Relative path that the client's end screen writes to when auto-save is on; it is
            // named after the game id.
            saved = Path.of("replays", "game-" + live.gameId + ".replay");
            live.playToTheGuestsGrow();
            live.playToTheHostsSIGNIAttack();
            live.attackWithTheHostsSIGNI();
            // the guest gives up right after the attack: the client's end screen saves the replay the stand-in names
            final PacketParser ggx = live.send("GG", GUEST_KEY);
            assertEquals("!1", ggx.getDataArgument(0));
            assertTrue(waitFor(20000, () -> Files.exists(saved)), "saved to replays/ without asking");
            assertTrue(Files.exists(ReplayRecorder.getDefaultFolder().resolve(ggx.getDataArgument(1) + ".replay")));
        } finally {
            Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", autoSave ? "1" : "0");
        }

        // The finally block deletes the saved file even if a later assertion fails.
        try {
            // Closes the finished game before the Saved tab is opened.
            ClientHarness.runOnFX(() -> UI.getTabGame().closeGame(false));
            final RoomList savedList = ClientHarness.selectGamesTab("UI_ROOM_TAB_SAVED");
            // The Saved list must show an entry whose game id gives the same file name as the
            // saved replay.
            assertTrue(waitFor(20000, () -> savedList.getContent().getChildren().stream()
                    .anyMatch(node -> node instanceof SavedGameEntry e && saved.endsWith("game-" + e.getGameId() + ".replay"))),
                    "the Saved list reads replays/");

            // Home's "watch a replay" on the saved file
            final ReplayDataParser parser = new ReplayDataParser(saved);
            parser.parse();
            assertEquals(ReplayDataParser.ParseResult.SUCCESS, parser.getParseResult());
            assertEquals(Boolean.TRUE, parser.isWin());
            assertEquals(ReplayDataParser.GameEndReason.SURRENDER, parser.getGameEndReason());
            // step mode: each action waits for the step button
            final OverlayReplayControls[] controls = new OverlayReplayControls[1];
            ClientHarness.runOnFX(() -> {
                ReplayStartProcedure.play(parser);
                controls[0] = replayControls();
                // Turns step mode on right after playback starts.
                control(controls[0], CheckBox.class, LanguageParser.getString("UI_REPLAY_STEP_MODE")).fire();
            });
            // The action counter is the Text reading "current / total", such as "1 / 37".
            final Text counter = (Text) controls[0].lookupAll("Text").stream()
                    .filter(node -> node instanceof Text t && t.getText().matches("\\d+ / \\d+")).findFirst().orElseThrow();
            // Once the counter reaches 1, it must still read 1 after a one-second sleep, which
            // shows playback paused; the step button then moves it to 2.
            assertTrue(waitFor(20000, () -> counter.getText().startsWith("1 / ")));
            Thread.sleep(1000);
            assertTrue(counter.getText().startsWith("1 / "), "paused after one action");
            ClientHarness.runOnFX(() -> control(controls[0], Button.class, "⏭").fire());
            assertTrue(waitFor(20000, () -> counter.getText().startsWith("2 / ")));

            // play on at the fastest speed: the same hand, then the opponent's surrender ends the replay
            ClientHarness.runOnFX(() -> {
                control(controls[0], CheckBox.class, LanguageParser.getString("UI_REPLAY_STEP_MODE")).fire();
                control(controls[0], Button.class, "⏵").fire();
                final Slider speed = (Slider) controls[0].lookup(".slider");
                speed.setValue(speed.getMin());
                speed.setValue(speed.getMax());
            });
            assertEquals(0.1, Game.getCurrentGame().getGameSpeedController().getMultiplier(), 0.01);
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // The replay deals the host the same six cards as the live game, compared as sets
            // because their order is not checked.
            assertTrue(waitFor(20000, () -> field.getHand().getTotalCards() == 6), "the replay deals the same hand");
            final List<Integer> replayedHand = new ArrayList<>();
            ClientHarness.runOnFX(() -> field.getHand().getZoneCardList().forEach(card3D -> replayedHand.add(card3D.getCardIndex().getId())));
            assertEquals(new HashSet<>(liveHand), new HashSet<>(replayedHand));
            assertEquals(7, field.getLifeClothZone().getTotalCards());
            // Allows 90 seconds for the replay to reach POST_GAME with the win screen shown.
            assertTrue(waitFor(90000, () -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME
                    && UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null), "played on to the end screen in turn 5");
            assertEquals("OBS-D1-003", field.getLRIGZone().getTopCard().getCardIndex().getImageSet(), "the grow skipped again");

            // stop closes a replay
            ClientHarness.runOnFX(() -> {
                UI.getTabGame().closeGame(false);
                ReplayStartProcedure.play(parser);
                control(replayControls(), Button.class, "⏹").fire();
            });
            assertTrue(waitFor(20000, () -> Game.getCurrentGame() == null));
        } finally {
            Files.deleteIfExists(saved);
        }
    }

    @Test
    void aFinishedGameIsListedInTheRecentTabAndWatchedFromThere() throws Exception
    {
        final int gameId;
        try (LiveGame live = new LiveGame()) {
            gameId = live.gameId;
            live.playToTheGuestsGrow();
            // The guest surrenders right after its grow, so this game's replay covers only up to
            // turn 2.
            live.send("GG", GUEST_KEY);
            assertTrue(waitFor(20000, () -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME));
        }
        ClientHarness.runOnFX(() -> UI.getTabGame().closeGame(false));
        // The same Info is shared by both extra recordings; their game ids come right after the
        // live game's, so they do not collide with it.
        final ReplayRecorder.Info info = new ReplayRecorder.Info(1, List.of("OBS-D1-001"), List.of("OBS-D1-001"), 7, 7, "", "");
        // Recorded with version "0.19.9", which differs from the client version; the test expects
        // this game to be left out of the Recent list.
        new ReplayRecorder(null, "0.19.9", gameId + 1, 0, "carol", "dave", 1000).finish(info, null, ReplayRecorder.EndReason.NORMAL, null);
        // Recorded with a null version; the test expects this entry to be listed, shown without a
        // result background.
        new ReplayRecorder(null, null, gameId + 2, 0, "erin", "frank", 1000).finish(info, null, ReplayRecorder.EndReason.NORMAL, null);

        final RoomList recent = ClientHarness.selectGamesTab("UI_ROOM_TAB_RECENT");
        final RecentGameEntry[] entry = new RecentGameEntry[1];
        // The live game's entry is the one hosted by alice whose first Text reads "#" followed by
        // the game id; the predicate stores it in entry[0].
        assertTrue(waitFor(20000, () -> (entry[0] = (RecentGameEntry) recent.getContent().getChildren().stream()
                .filter(node -> node instanceof RecentGameEntry e && e.getRoom().getPlayerData(GamePlayerRole.HOST)
                        .getPlayerName().equals("alice") && ((Text) e.lookup("Text")).getText().equals("#" + gameId))
                .findFirst().orElse(null)) != null));
        assertTrue(recent.getContent().getChildren().stream().noneMatch(node -> node instanceof RecentGameEntry e
                && e.getRoom().getPlayerData(GamePlayerRole.HOST).getPlayerName().equals("carol")), "another version's game is left out");
        // the host's win has its background, a game with no result none
        assertTrue(entry[0].getContent().getChildren().getFirst() instanceof StackPane);
        assertTrue(recent.getContent().getChildren().stream().anyMatch(node -> node instanceof RecentGameEntry e
                && e.getRoom().getPlayerData(GamePlayerRole.HOST).getPlayerName().equals("erin")
                && !(e.getContent().getChildren().getFirst() instanceof StackPane)));
        // A synthetic single primary-button click on the entry, the way the Recent list opens a
        // replay.
        ClientHarness.runOnFX(() -> entry[0].fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
        // The replay opens in a neutral-perspective game and must reach POST_GAME within 90
        // seconds.
        assertTrue(waitFor(90000, () -> Game.getCurrentGame() != null && Game.getCurrentGame().isNeutralPerspectiveGame()
                && Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME), "watched past the guest's grow to the surrender");
        ClientHarness.runOnFX(() -> UI.getTabGame().closeGame(false));
    }

    @Test
    void aPlayerWhoLostTheConnectionReconnectsFastForwardsAndPlaysOnLive() throws Exception
    {
        try (LiveGame live = new LiveGame()) {
            // the room's live entry, as the rooms port lists it
            try (DatagramSocket unused = new DatagramSocket()) {
                new RoomsReceiver(unused).parseRoomQueryData("S|" + live.roomId + "|" + live.gameId + "|alice|bob|1|0|1|0|0|1");
            }
            assertTrue(waitFor(20000, () -> UI.getTabRooms().getRoomListLive().containsEntry(live.roomId)));
            // The game before the reconnect, kept so the wait below can tell the reconnected game
            // apart from it.
            final Game lost = Game.getCurrentGame();

            // the connection-lost screen's Reconnect button
            ClientHarness.runOnFX(() -> {
                // Shows the connection-lost screen, then fires its Reconnect button, found by its
                // localized text.
                UI.getTabGame().getFieldSceneOverlay().showConnectionLostScreen();
                ((Button) UI.getTabGame().getTabRoot().lookupAll(".button").stream()
                        .filter(node -> node instanceof Button b
                                && b.getText().equals(LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_BUTTON_RECONNECT")))
                        .findFirst().orElseThrow()).fire();
            });
            final PlayerField[] field = new PlayerField[1];
            // The reconnect is done once a new current game has no fake receiver, its field is
            // built and its hand holds six cards; field[0] is captured on the way.
            assertTrue(waitFor(20000, () -> Game.getCurrentGame() != null && Game.getCurrentGame() != lost
                    && Game.getCurrentGame().getFakeReceiver() == null && UI.getTabGame().getFieldScene() != null
                    && (field[0] = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()).getHand() != null
                    && field[0].getHand().getTotalCards() == 6),
                    "fast-forwarded to the live game");
            final List<Integer> hand = new ArrayList<>();
            ClientHarness.runOnFX(() -> field[0].getHand().getZoneCardList().forEach(card3D -> hand.add(card3D.getCardIndex().getId())));
            // The fast-forwarded game deals the same host hand as the live one.
            assertEquals(new HashSet<>(live.hand), new HashSet<>(hand));

            // live again on the new socket: the opponent's surrender reaches it
            live.send("GG", GUEST_KEY);
            assertTrue(waitFor(20000, () -> Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME));
            // Removes the injected room, so later tests do not find it in the live list.
            ClientHarness.runOnFX(() -> UI.getTabRooms().getRoomListLive().removeEntry(live.roomId));
        }
    }

    /** Waits until the client idles, waiting for a player, in a phase, and returns its last order. */
    private static int waitForIdle(final Game game, final GameConst.GamePhase phase) throws Exception
    {
        // Delegates with no class name, so only the phase and an idle queue are checked.
        return waitForIdle(game, phase, null);
    }

    /**
     * Waits until the client idles, waiting for a player, in a phase (null: the main or an attack phase, or at an
     * action of a class), and returns its last order.
     */
    private static int waitForIdle(final Game game, final GameConst.GamePhase phase, final String className) throws Exception
    {
        // Holds the last order seen idle on the previous poll, or -1 when that poll was not idle.
        final int[] order = {-1};
        assertTrue(waitFor(20000, () -> {
            final GameConst.GamePhase current = game.getGameRules().getPhaseList().getCurrentPhase().getId();
            final int last = game.getActionQueue().getLastOrder();
            // Idle means either that, with a null phase, the last action is of className, or that
            // the queue is not busy and the phase matches: MAIN or an attack phase when phase is
            // null, otherwise exactly the phase given.
            final boolean idle = phase == null && game.getActionQueue().getActionClassName(last).equals(className)
                    || !game.getActionQueue().isBusy() && (phase == null ? current == GameConst.GamePhase.MAIN
                    || GameConst.GamePhase.isAttackPhase(current) : current == phase);
            // Two polls in a row must be idle at the same order. If one poll sees order 14 and the
            // next also sees 14, the wait returns 14; if the next sees 15, it records 15 and keeps
            // polling.
            final boolean settled = idle && last == order[0];
            order[0] = idle ? last : -1;
            return settled;
        }), "the client waits in " + phase);
        return order[0];
    }

    /** The image sets of the LRIG deck of the client's player, sorted. */
    private static List<String> lrigDeck(final PlayerField field) throws Exception
    {
        // Image sets are collected on the FX thread and sorted before being returned.
        final List<String> lrigDeck = new ArrayList<>();
        ClientHarness.runOnFX(() -> field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList()
                .forEach(card3D -> lrigDeck.add(card3D.getCardIndex().getImageSet())));
        return lrigDeck.stream().sorted().toList();
    }

    /** The button of the open game window with a text. */
    private static Button windowButton(final String text)
    {
        // Matches the exact button text; orElseThrow fails the calling step when the open window
        // has no such button.
        return (Button) UI.getTabGame().getFieldSceneOverlay().getWindowsNode().lookupAll(".button").stream()
                .filter(node -> node instanceof Button b && b.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Waits until the client's last queued action is of a class, and returns its order. */
    private static int waitForAction(final Game game, final String className) throws Exception
    {
        // The predicate stores the last order on each poll, so the returned value is the order at
        // the poll where the class matched. Unlike waitForIdle, there is no second poll.
        final int[] order = new int[1];
        assertTrue(waitFor(20000, () -> className.equals(game.getActionQueue().getActionClassName(
                order[0] = game.getActionQueue().getLastOrder()))), "the client waits at " + className);
        return order[0];
    }

    @Test
    void anOpponentWhoStaysDisconnectedLosesAndTheWinnersReplayIsSaved() throws Exception
    {
        final boolean autoSave = Settings.INSTANCE.shouldAutoSaveReplays();
        Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", "1");
        try (LiveGame live = new LiveGame()) {
            final Path saved = Path.of("replays", "game-" + live.gameId + ".replay");
            // one heartbeat of the guest, then none: the client counts down the opponent's disconnect to its win
            Packets.send(live.guest, live.server(), "0", GUEST_KEY + "|" + System.currentTimeMillis());
            // Allows the session's disconnect time plus 20 seconds for the file to appear.
            assertTrue(waitFor((GameSession.DISCONNECT_SECONDS + 20) * 1000L, () -> Files.exists(saved)),
                    "the won game's replay is saved");
            final ReplayDataParser parser = new ReplayDataParser(saved);
            parser.parse();
            assertEquals(Boolean.TRUE, parser.isWin());
            assertEquals(ReplayDataParser.GameEndReason.DISCONNECT, parser.getGameEndReason());
            // Deleted inside the try, so the file is removed only when the parse assertions pass.
            Files.delete(saved);
        } finally {
            // The user's auto-save setting is restored whatever the test's outcome.
            Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", autoSave ? "1" : "0");
        }
    }

    private static OverlayReplayControls replayControls()
    {
        // Finds the replay control bar among the overlay's children; orElseThrow fails when no
        // replay is running.
        return (OverlayReplayControls) UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().stream()
                .filter(node -> node instanceof OverlayReplayControls).findFirst().orElseThrow();
    }

    private static <T extends ButtonBase> T control(final OverlayReplayControls controls, final Class<T> type,
            final String text)
    {
        // Searches every descendant of the control bar for a control of the given type whose text
        // is exactly the one given, such as "⏭".
        return type.cast(controls.lookupAll("*").stream()
                .filter(node -> type.isInstance(node) && ((ButtonBase) node).getText().equals(text)).findFirst().orElseThrow());
    }

    private static PlayerInfo player(final String name, final String key) throws IOException
    {
        // Every player built here gets the harness's sample deck.
        return new PlayerInfo(name, key, StandInHarness.sampleDeck());
    }
}
