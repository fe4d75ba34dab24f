package open.batoru.networking;

import static open.batoru.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;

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
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RecentGameEntry;
import open.batoru.ui.rooms.RoomList;
import open.batoru.ui.rooms.SavedGameEntry;
import stubs.server.ReplayRecorder;
import stubs.server.StandInHarness;

/**
 * The replay jobs of the client against replays the stand-in server wrote and serves: reading and feeding a replay,
 * the end screen's download with the automatic save and the Saved list, the Recent list, and a spectator's polling.
 */
class ReplayJobsTest
{
    private static final String VERSION = "0.20.0";
    private static byte[] savedSettings;
    private static String savedVersion;
    private static HttpServer http;
    private static int nextGameId = 990_000 + (int) (System.currentTimeMillis() % 1000) * 10;

    private final List<Path> created = new ArrayList<>();

    @BeforeAll
    static void serveAtTheClientsAddress() throws Exception
    {
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.pointAtThisMachine();
        ClientHarness.start();
        http = StandInHarness.serveReplays();

        savedVersion = ClientHarness.setClientVersion(VERSION); // as from the packaged jar
    }

    @AfterAll
    static void stopServing() throws Exception
    {
        http.stop(0);
        ClientHarness.setClientVersion(savedVersion);
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    @AfterEach
    void cleanUp() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            ClientHarness.closeCurrentGame();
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

        final RoomList savedList = ClientHarness.selectGamesTab("UI_ROOM_TAB_SAVED");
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

        final RoomList recentList = ClientHarness.selectGamesTab("UI_ROOM_TAB_RECENT");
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
}
