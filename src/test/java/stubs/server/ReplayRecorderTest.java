package stubs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import open.batoru.core.Game.GamePlayerRole;
import open.batoru.networking.UtilHash;
import open.batoru.replays.ReplayDataParser;

/**
 * The replay rules of the stand-in: what each perspective's file and the neutral spectator file hold, how files
 * are named, and what the recent-games list says.
 */
class ReplayRecorderTest
{
    @TempDir
    Path folder;

    /** Records the start of a game, a turn and a disconnect, as GameSession feeds it (requests resent). */
    private ReplayRecorder playStart()
    {
        final ReplayRecorder recorder = new ReplayRecorder(folder, "1.2.3", 7, 0, "alice", "bob", 1000);
        for (int resent = 0; resent < 2; resent++) {
            recorder.answer(GamePlayerRole.GUEST, 1, "ActionOpenLRIG", "1|4|-4~OBS-D1-001|-3~OBS-D1-002|-2~OBS-D1-003|-1~OBS-D1-004|0|0|0");
            recorder.answer(GamePlayerRole.HOST, 1, "ActionOpenLRIG", "1|4|4~OBS-D1-001|3~OBS-D1-002|2~OBS-D1-003|1~OBS-D1-004|0|0|0");
            recorder.answer(GamePlayerRole.HOST, 2, "ActionOpenHand", "2|10~OBS-D1-010|11~OBS-D1-011");
            recorder.answer(GamePlayerRole.GUEST, 2, "ActionOpenHand", "2|-10~OBS-D1-010|-11~OBS-D1-011");
        }
        recorder.choice(GamePlayerRole.HOST, 3, "SELC", List.of());
        recorder.choice(GamePlayerRole.GUEST, 3, "SELC", List.of("-10"));
        recorder.reply(GamePlayerRole.HOST, 3, "SELCX", "3|0|-4~OBS-D1-001|");
        recorder.reply(GamePlayerRole.GUEST, 3, "SELCX", "3|0|4~OBS-D1-001|-12~OBS-D1-012");
        recorder.answer(GamePlayerRole.HOST, 10, "ActionDraw", "10|20~OBS-D1-013");
        recorder.answer(GamePlayerRole.GUEST, 10, "ActionDraw", "10|~1");
        recorder.idle(11, "SIGNI", "20~OBS-D1-013~H|1");
        recorder.idle(11, "SIGNI", "20~OBS-D1-013~H|1");
        recorder.choice(GamePlayerRole.HOST, 12, "SELC", List.of("10"), List.of("10~OBS-D1-010~H"));
        recorder.reply(GamePlayerRole.HOST, 12, "SELCX", "12|!1");
        recorder.answer(GamePlayerRole.GUEST, 12, "ActionEnerCharge", "12|10~OBS-D1-010~H");
        recorder.disconnect(GamePlayerRole.HOST, 1200);
        recorder.reconnect(GamePlayerRole.HOST, 5);
        return recorder;
    }

    private static ReplayRecorder.Info info()
    {
        return new ReplayRecorder.Info(2, List.of("OBS-D1-002"), List.of("OBS-D1-001"), 7, 6, "", "");
    }

    @Test
    void eachPlayerGetsItsOwnPacketsAndTheSpectatorsTheNeutralForms() throws Exception
    {
        final ReplayRecorder recorder = playStart();
        assertEquals(List.of(
                "O!b|1.2.3|alice|bob|0|7|0|1000",
                "1|RQX$1|4|4|0|0|0",
                "2|RQX$2|0",
                "3|SELC$",
                "3|SELCX$3|0|0|4~OBS-D1-001|-4~OBS-D1-001",
                "10|RQX$10|~1|0",
                "11|SIGNI$11|20~OBS-D1-013~H|1",
                "12|SELC$10~OBS-D1-010~H",
                "12|SELCX$12|!1",
                "DC|1200",
                "RC|5"), Files.readAllLines(recorder.getSpectatorFile()),
                "one copy of what both ask, no answer that only carries a choice, the guest's mulligan not shown, "
                        + "picked hidden cards named");

        final Path snapshot = folder.resolve(recorder.snapshot(GamePlayerRole.GUEST) + ".replay");
        assertEquals(List.of(
                "O!b|1.2.3|bob|alice|1|7|0|1000",
                "1|RQX$1|4|-4~OBS-D1-001|-3~OBS-D1-002|-2~OBS-D1-003|-1~OBS-D1-004|0|0|0",
                "2|RQX$2|-10~OBS-D1-010|-11~OBS-D1-011",
                "3|SELC$-10",
                "3|SELCX$3|0|4~OBS-D1-001|-12~OBS-D1-012",
                "10|RQX$10|~1",
                "11|SIGNI$11|20~OBS-D1-013~H|1",
                "12|RQX$12|10~OBS-D1-010~H",
                "DC|1200",
                "RC|5"), Files.readAllLines(snapshot), "a reconnect file has no Info line");
        assertEquals(snapshot.getFileName().toString(), UtilHash.generateFileHash(snapshot) + ".replay");
        assertFalse(Files.readAllLines(folder.resolve(recorder.snapshot(GamePlayerRole.HOST) + ".replay")).contains("DC|1200"),
                "the player who lost the connection doesn't see its own disconnect screen when it comes back");
    }

    @Test
    void theEndStoresFinishedReplaysByChecksumAndListsTheGame() throws Exception
    {
        final ReplayRecorder recorder = playStart();
        final List<String> live = Files.readAllLines(recorder.getSpectatorFile());
        final Map<GamePlayerRole, String> checksums = recorder.finish(info(), GamePlayerRole.HOST,
                ReplayRecorder.EndReason.SURRENDER, "1");
        assertEquals(checksums, recorder.finish(info(), null, ReplayRecorder.EndReason.NORMAL, null), "ends once");

        final Path host = folder.resolve(checksums.get(GamePlayerRole.HOST) + ".replay");
        assertEquals(checksums.get(GamePlayerRole.HOST), UtilHash.generateFileHash(host));
        final ReplayDataParser parser = new ReplayDataParser(host);
        parser.parse();
        assertEquals(ReplayDataParser.ParseResult.SUCCESS, parser.getParseResult());
        assertEquals(GamePlayerRole.HOST, parser.getPlayerRole());
        assertEquals("bob", parser.getUsernameOP());
        assertEquals(Boolean.TRUE, parser.isWin());
        assertEquals("OBS-D1-002", parser.getOwnCenterLRIGImageSet());
        assertEquals(6, parser.getOPLifeClothCount());
        assertEquals(ReplayDataParser.GameEndReason.SURRENDER, parser.getGameEndReason());
        assertEquals("13|GG$13|!3|1|1", parser.getData().getLast(), "the end at the next free order");
        final Path guest = folder.resolve(checksums.get(GamePlayerRole.GUEST) + ".replay");
        assertEquals("13|GG$13|!3|0|1", Files.readAllLines(guest).getLast());
        assertTrue(Files.readAllLines(guest).get(1).startsWith("Info|2|false|OBS-D1-001|||OBS-D1-002|||6|7|"));

        // the spectators' file goes on with the end, naming the finished neutral replay
        final List<String> spectated = Files.readAllLines(recorder.getSpectatorFile());
        assertEquals(live, spectated.subList(0, live.size()), "append only");
        assertEquals(List.of("13|GG$13|" + recorder.getNeutralChecksum() + "|2|1"), spectated.subList(live.size(), spectated.size()));
        final Path neutral = folder.resolve(recorder.getNeutralChecksum() + ".replay");
        assertEquals(recorder.getNeutralChecksum(), UtilHash.generateFileHash(neutral));
        assertEquals("13|GG$13|!3|2|1", Files.readAllLines(neutral).getLast());

        final String[] recent = RecentGames.list().getFirst().split("\\|", -1);
        assertEquals(21, recent.length);
        assertEquals(List.of(recorder.getNeutralChecksum(), "1.2.3", "alice", "bob", "0", "7", "0", "1000", "2", "true"),
                List.of(recent).subList(0, 10));
        assertEquals(List.of("OBS-D1-002", "", "", "OBS-D1-001", "", "", "7", "6", "", "", "1"),
                List.of(recent).subList(10, 21));
        assertFalse(Files.readAllLines(neutral).get(1).contains("true"));
    }
}
