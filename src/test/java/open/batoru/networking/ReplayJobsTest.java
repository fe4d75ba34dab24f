package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.game.overlay.OverlayWinScreen;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RecentGameEntry;
import open.batoru.ui.rooms.RoomList;
import open.batoru.ui.rooms.SavedGameEntry;
import stubs.server.Downloads;
import stubs.server.RecentGames;
import stubs.server.ReplayRecorder;

/**
 * The replay jobs of the client against replays the stand-in server wrote and serves: reading and feeding a replay,
 * the end screen's download with the automatic save and the Saved list, the Recent list, and a spectator's polling.
 */
class ReplayJobsTest
{
    private static final Path SETTINGS_FILE = Path.of("settings.cfg");
    private static final String VERSION = "0.20.0";
    private static byte[] savedSettings;
    private static Object savedVersion;
    private static HttpServer http;
    private static int nextGameId = 990_000 + (int) (System.currentTimeMillis() % 1000) * 10;

    private final List<Path> created = new ArrayList<>();

    @BeforeAll
    static void serveAtTheClientsAddress() throws Exception
    {
        savedSettings = Files.exists(SETTINGS_FILE) ? Files.readAllBytes(SETTINGS_FILE) : null;
        ClientHarness.pointAtThisMachine();
        ClientHarness.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort()), 0);
        http.createContext(Downloads.PATH, new Downloads());
        http.createContext(RecentGames.PATH, new RecentGames());
        http.start();

        final Field version = Settings.class.getDeclaredField("gameVersionClient");
        version.setAccessible(true);
        savedVersion = version.get(Settings.INSTANCE);
        version.set(Settings.INSTANCE, VERSION); // as from the packaged jar
    }

    @AfterAll
    static void stopServing() throws Exception
    {
        http.stop(0);
        final Field version = Settings.class.getDeclaredField("gameVersionClient");
        version.setAccessible(true);
        version.set(Settings.INSTANCE, savedVersion);
        if (savedSettings != null)
            Files.write(SETTINGS_FILE, savedSettings);
        else
            Files.deleteIfExists(SETTINGS_FILE);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            if (Game.getCurrentGame() != null)
                UI.getTabGame().closeGame(false);
            Game.setCurrentGame(null);
        });
        for (final Path path : created)
            Files.deleteIfExists(path);
    }

    /** Records a short finished game (start, one draw, an idle action, a surrender) as GameSession feeds it. */
    private static ReplayRecorder record(final int gameId)
    {
        final ReplayRecorder recorder = new ReplayRecorder(null, VERSION, gameId, 0, "alice", "bob", 1000);
        recorder.answer(GamePlayerRole.HOST, 1, "ActionOpenLRIG", "1|1|4~OBS-D1-001|0|0|0");
        recorder.answer(GamePlayerRole.GUEST, 1, "ActionOpenLRIG", "1|1|-4~OBS-D1-001|0|0|0");
        recorder.answer(GamePlayerRole.HOST, 2, "ActionOpenHand", "2|10~OBS-D1-010");
        recorder.choice(GamePlayerRole.HOST, 3, "SELC", List.of());
        recorder.reply(GamePlayerRole.HOST, 3, "SELCX", "3|0|-4~OBS-D1-001|");
        recorder.answer(GamePlayerRole.HOST, 10, "ActionDraw", "10|20~OBS-D1-013");
        recorder.idle(11, "PASS", "");
        return recorder;
    }

    private static ReplayRecorder.Info info()
    {
        return new ReplayRecorder.Info(1, List.of("OBS-D1-001"), List.of("OBS-D1-001"), 7, 7, "", "");
    }

    @Test
    void aReplayTheStandInWroteIsReadAndFedOrderByOrder() throws Exception
    {
        final ReplayRecorder recorder = record(nextGameId++);
        final String checksum = recorder.finish(info(), GamePlayerRole.HOST, ReplayRecorder.EndReason.SURRENDER, "1")
                .get(GamePlayerRole.HOST);
        final ReplayDataParser parser = new ReplayDataParser(ReplayRecorder.getDefaultFolder().resolve(checksum + ".replay"));
        parser.parse();
        assertEquals(ReplayDataParser.ParseResult.SUCCESS, parser.getParseResult());
        assertEquals("alice", parser.getUsername());
        assertEquals(1000, parser.getTimestampGameStart());

        final FakeGameReceiver receiver = new FakeGameReceiver(parser.getData(), parser.getTimestampGameStart(), null, 0);
        assertEquals(12, receiver.getFinalOrder(), "the surrender at the next free order is the last");
        assertEquals("SELC$", receiver.getNextData(3, d -> !d.contains("X$")), "the own choice first");
        assertEquals("SELCX$3|0|-4~OBS-D1-001|", receiver.getNextData(3), "then its acknowledgement");
        assertEquals("RQX$10|20~OBS-D1-013", receiver.getNextData(10));
        assertEquals("PASS$11", receiver.getNextData(11));
        assertEquals("GG$12|!3|1|1", receiver.getNextData(12));
    }

    @Test
    void theEndScreenDownloadsTheReplayIntoReplaysAndTheSavedListShowsIt() throws Exception
    {
        final int gameId = nextGameId++;
        final String checksum = record(gameId).finish(info(), GamePlayerRole.GUEST, ReplayRecorder.EndReason.NORMAL, null)
                .get(GamePlayerRole.HOST);
        final Path saved = Path.of("replays", "game-" + gameId + ".replay");
        created.add(saved);
        final boolean autoSave = Settings.INSTANCE.shouldAutoSaveReplays();
        Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", "1");
        try {
            ClientHarness.runOnFX(() -> {
                Game.setCurrentGame(new Game(2, gameId, GamePlayerRole.HOST, new Room(1, 1, CardConst.PlayFormat.ALLSTAR,
                        Room.StartingPlayer.HOST, Room.TimeLimit.UNLIMITED, 0, "alice")));
                new OverlayWinScreen("LOSE", null).receiveReplayData(checksum);
            });
            assertTrue(waitFor(() -> Files.exists(saved)), "saved without asking");
        } finally {
            Settings.INSTANCE.getParser().updateValue("AUTO_SAVE_REPLAYS", autoSave ? "1" : "0");
        }
        assertEquals(checksum, UtilHash.generateFileHash(saved));
        ClientHarness.runOnFX(() -> Game.setCurrentGame(null));

        final RoomList savedList = selectGamesTab("UI_ROOM_TAB_SAVED");
        final SavedGameEntry[] entry = new SavedGameEntry[1];
        ClientHarness.runOnFX(() -> savedList.getContent().getChildren().stream()
                .filter(node -> node instanceof SavedGameEntry e && e.getGameId() == gameId)
                .forEach(node -> entry[0] = (SavedGameEntry) node));
        assertNotNull(entry[0], "the Saved list reads replays/");
    }

    @Test
    void theRecentTabListsFinishedGamesOfThisVersion() throws Exception
    {
        final ReplayRecorder recorder = record(nextGameId++);
        recorder.finish(info(), null, ReplayRecorder.EndReason.TIME_LIMIT, "-2");
        new ReplayRecorder(null, "0.19.9", nextGameId++, 0, "carol", "dave", 1000)
                .finish(info(), null, ReplayRecorder.EndReason.NORMAL, null);

        final RoomList recentList = selectGamesTab("UI_ROOM_TAB_RECENT");
        assertTrue(waitFor(() -> !recentList.isLocked() && recentList.getTotalEntries() > 0));
        final List<String> hosts = new ArrayList<>();
        ClientHarness.runOnFX(() -> recentList.getContent().getChildren().stream()
                .filter(node -> node instanceof RecentGameEntry)
                .forEach(node -> hosts.add(((RecentGameEntry) node).getRoom().getPlayerData(GamePlayerRole.HOST).getPlayerName())));
        assertTrue(hosts.contains("alice"));
        assertTrue(!hosts.contains("carol"), "another version's game is not shown");
    }

    @Test
    void aSpectatorPollsTheGrowingFileAndGetsTheNewOrders() throws Exception
    {
        final int gameId = nextGameId++;
        final ReplayRecorder recorder = record(gameId);
        final Path local = Path.of("downloads/temp/spec/" + gameId + ".replay");
        created.add(local);
        Files.createDirectories(local.getParent());
        Files.copy(recorder.getSpectatorFile(), local); // as LiveGameEntry's first download left it
        final ReplayDataParser parser = new ReplayDataParser(local);
        parser.parse();
        assertEquals(ReplayDataParser.ParseResult.SUCCESS, parser.getParseResult());

        final SpecFakeGameReceiver receiver = new SpecFakeGameReceiver(parser.getData(), 1000, gameId);
        ClientHarness.runOnFX(() -> {
            final Game game = new Game(0, gameId, GamePlayerRole.HOST, UtilReplays.prepareFakeRoom(
                    CardConst.PlayFormat.ALLSTAR, "alice", "bob"));
            Game.setCurrentGame(game);
            game.setFakeReceiver(receiver);
        });
        try {
            receiver.processRequest(12); // past the end of the data: the receiver goes live and polls
            recorder.answer(GamePlayerRole.HOST, 12, "ActionCrush", "12|-30~OBS-D1-020");
            assertTrue(waitFor(() -> receiver.actionData.containsKey(12) && receiver.actionData.get(12).isEmpty()),
                    "the new order arrives and the waiting request takes it");
            assertEquals(Files.readString(recorder.getSpectatorFile()), Files.readString(local));
            assertNull(receiver.getNextData(12, null));
        } finally {
            receiver.end();
        }
    }

    /** Selects one of the Rooms tab's game lists (Live, Recent, Saved) as a user does and returns its list. */
    private static RoomList selectGamesTab(final String labelKey) throws Exception
    {
        final RoomList[] list = new RoomList[1];
        ClientHarness.runOnFX(() -> {
            final TabPane tabs = (TabPane) find(UI.getTabRooms().getTabRoot(), TabPane.class);
            for (final Tab tab : tabs.getTabs()) {
                if (tab.getText().endsWith(LanguageParser.getString(labelKey))) {
                    tabs.getSelectionModel().select(tab);
                    list[0] = (RoomList) ((javafx.scene.control.ScrollPane) tab.getContent()).getContent();
                }
            }
        });
        return list[0];
    }

    private static Node find(final Node node, final Class<?> type)
    {
        if (type.isInstance(node))
            return node;
        if (node instanceof Parent parent) {
            for (final Node child : parent.getChildrenUnmodifiable()) {
                final Node found = find(child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static boolean waitFor(final BooleanSupplier condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 15000;
        final boolean[] met = new boolean[1];
        while (System.currentTimeMillis() < end) {
            ClientHarness.runOnFX(() -> met[0] = condition.getAsBoolean());
            if (met[0])
                return true;
            Thread.sleep(100);
        }
        return false;
    }
}
