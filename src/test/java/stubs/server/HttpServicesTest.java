/*
 * Runs the client against a local StubServer and checks its HTTP jobs from end to end. These are
 * the Profile tab's statistics and badges, the in-game report and the rooms feedback, the Home
 * tab's page, the update download and replay downloads. The settings file is saved first and
 * restored last. A temporary folder holds the update jar and the reports file, which a system
 * property points ReportHandler at. Each test logs in with a fresh username. addGame and
 * surrenderedGame put games into GameHistory, and the profile statistics are computed from them.
 */
package stubs.server;

import static open.batoru.ClientHarness.awaitFX;
import static open.batoru.ClientHarness.closeAlert;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.server.StandInHarness.PASSWORD;
import static stubs.server.StandInHarness.find;
import static stubs.server.StandInHarness.findAll;
import static stubs.server.StandInHarness.logIn;
import static stubs.server.StandInHarness.post;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.window.OverlayWindowReport;
import open.batoru.networking.LogoutProcedure;
import open.batoru.networking.NetConst;
import open.batoru.networking.UsernameData;
import open.batoru.networking.UtilHash;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.profile.DetailBar;
import open.batoru.ui.profile.LRIGMatchupGroup;
import open.batoru.ui.profile.MatchupDetail;
import open.batoru.ui.profile.ProfileBadges;
import open.batoru.ui.profile.ProfileFormatMatchups;
import open.batoru.ui.profile.ProfileUser;
import open.batoru.ui.rooms.RoomPanelFeedback;

/**
 * The client's HTTP jobs against the stand-in started here: the Profile tab's statistics and badges, the in-game
 * report and the rooms feedback, the Home tab's page, the update download and replay downloads.
 */
class HttpServicesTest
{
    /**
     * The path the client downloads an update to; the update test seeds it with a partial file and
     * deletes it afterwards.
     */
    private static final Path UPDATE_TEMP = Path.of("downloads/temp/update.jar");
    /**
     * Settings file bytes from before the client started, written back after all tests.
     */
    private static byte[] savedSettings;
    /**
     * Temporary folder for update.jar, reports.txt and the replay file.
     */
    private static Path folder;
    private static StubServer server;
    /**
     * Counter that makes each newUsername call return a different name.
     */
    private static int nextUser;

    @BeforeAll
    static void startServerAndClient() throws Exception
    {
        // Read before start so the file is restored as it was before the client ran.
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.start(); // points the client at this machine first
        ClientHarness.setClientVersion("test"); // as from the packaged jar

        folder = Files.createTempDirectory("stub-services");
        // Set before the server starts so that reports and feedback are written into the temporary
        // folder, where the report test reads them.
        System.setProperty(ReportHandler.FILE_PROPERTY, folder.resolve("reports.txt").toString());
        // 300,000 bytes from a fixed seed, so the update jar is large enough to need a real
        // download and has the same contents on every run.
        final byte[] jar = new byte[300_000];
        new Random(7).nextBytes(jar);
        Files.write(folder.resolve("update.jar"), jar);
        // The server takes its port from NetConst.SV_HOST_URL so the client's requests reach it;
        // its version "test" matches the client version set above.
        server = StubServer.start("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getPort(), "test", folder.resolve("update.jar"));
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // Closes any game, logs out and shows Home before the server goes down.
        ClientHarness.runOnFX(() -> {
            ClientHarness.closeCurrentGame();
            LogoutProcedure.execute();
            UI.selectTab(UI.getTabHome());
        });
        server.close();
        // Clears the reports property and writes the saved settings back.
        System.clearProperty(ReportHandler.FILE_PROPERTY);
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    // ---- jobs ----

    @Test
    void profileShowsTheStatisticsOfTheGamesPlayedHere() throws Exception
    {
        // Trace of my counted games: wins in the games at 891, 893 and the surrendered one, losses
        // at 892 (b hosts and wins) and 894 (c wins as guest). That makes 5 games, 3 wins and 2
        // losses; the game at 895 is not mine, and the one at 896 has no winner.
        final String me = newUsername();
        logIn(me, true);
        final String b = newUsername();
        final String c = newUsername();
        addGame(me, "OBS-D1-004", b, "OBS-D1-004", GamePlayerRole.HOST);
        addGame(b, "OBS-D1-004", me, "OBS-D1-004", GamePlayerRole.HOST);
        addGame(me, "OBS-D1-004", c, "OBS-D1-003", GamePlayerRole.HOST);
        addGame(me, "OBS-D1-002", c, "OBS-D1-003", GamePlayerRole.GUEST); // level 1
        addGame(b, "OBS-D1-004", c, "OBS-D1-003", GamePlayerRole.HOST); // not mine
        addGame(me, "OBS-D1-004", b, "OBS-D1-004", null); // no result
        surrenderedGame(me, c); // with the level 0 LRIGs the game started with
        // Both hiding options start off, so every group and matchup is shown before the checkboxes
        // are tried.
        Settings.INSTANCE.setShouldHideProfile1GameMatchups(false);
        Settings.INSTANCE.setShouldHideProfileLowLevelLRIGs(false);

        final ProfileUser profile = openProfile();
        // 3 wins out of 5 games is 60%, formatted with two decimals as the label shows it.
        final String percent = String.format("%.02f", 60d);
        ClientHarness.runOnFX(() -> {
            final String joined = find(profile, Label.class,
                    l -> l.getText().startsWith(LanguageParser.getString("UI_PROFILE_USER_JOIN_DATE"))).getText();
            // The account was created in this run, so its join date is today.
            assertTrue(joined.contains(LocalDate.now().toString()), joined);
            assertEquals(LanguageParser.getString("UI_PROFILE_STATS_GAMES") + " 5\n"
                    + LanguageParser.getString("UI_PROFILE_STATS_WINS") + " 3 (" + percent + "%)\n"
                    + LanguageParser.getString("UI_PROFILE_STATS_LOSSES") + " 2",
                    find(profile, Label.class, l -> l.getText().startsWith(LanguageParser.getString("UI_PROFILE_STATS_GAMES"))).getText());
            final String level3 = CardLoader.getCardByImageSet("OBS-D1-004").getName();
            final List<String> all = List.of(level3, CardLoader.getCardByImageSet("OBS-D1-001").getName(),
                    CardLoader.getCardByImageSet("OBS-D1-002").getName());
            assertEquals(all, visibleGroups(profile));

            final List<Throwable> errors = new CopyOnWriteArrayList<>();
            final Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            // Exceptions thrown by listeners while the slider moves would only reach the thread's
            // handler, so they are collected here and the old handler is put back afterwards.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            try {
                find(profile, Slider.class, s -> true).setValue(3); // the last 24 hours: all of them
            } finally {
                Thread.currentThread().setUncaughtExceptionHandler(handler);
            }
            assertEquals(List.of(), errors);
            // The format summary still counts all 5 games after the time range changes.
            assertTrue(find(profile, ProfileFormatMatchups.class, p -> true).getText()
                    .contains(LanguageParser.getString("UI_PROFILE_STATS_GAMES") + " 5,"));

            // The first visible group is OBS-D1-004, with two matchups: against OBS-D1-004 and
            // against OBS-D1-003.
            final LRIGMatchupGroup group = find(profile, LRIGMatchupGroup.class, Node::isVisible);
            assertEquals(2, findAll(group, MatchupDetail.class, Node::isVisible).size());
            // hovering a matchup's marker shows everyone's games with these LRIGs, a mirror match for both sides
            final Set<String> global = new HashSet<>();
            for (final DetailBar bar : findAll(group, DetailBar.class, Node::isVisible)) {
                final Text marker = find(bar, Text.class, t -> t.getOnMouseEntered() != null);
                // A synthetic MOUSE_ENTERED runs the marker's hover handler, which puts the global
                // figures into the marker text.
                marker.fireEvent(new MouseEvent(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, MouseButton.NONE, 0, false, false,
                        false, false, false, false, false, false, false, false, null));
                global.add(marker.getText());
            }
            // Trace: OBS-D1-004 against itself was played at 891 and 892, and as a mirror both
            // sides count, giving 4 results at 50%; b's 2 sides are "others", also 50%. OBS-D1-004
            // against OBS-D1-003 was played at 893 and 895, both won by the OBS-D1-004 side: 2
            // games at 100%, and 1 of them b's.
            assertEquals(Set.of(globalStats(50, 4, 50, 2), globalStats(100, 2, 100, 1)), global);
            checkBox(profile, "UI_PROFILE_CHECKBOX_HIDE_1GAME_MATCHUPS").fire();
            // Only the mirror matchup has more than one game of mine (891 and 892); the OBS-D1-001
            // and OBS-D1-002 groups each have one game and disappear too.
            assertEquals(1, findAll(group, MatchupDetail.class, Node::isVisible).size());
            assertEquals(List.of(level3), visibleGroups(profile));
            checkBox(profile, "UI_PROFILE_CHECKBOX_HIDE_1GAME_MATCHUPS").fire();
            assertEquals(all, visibleGroups(profile));

            checkBox(profile, "UI_PROFILE_CHECKBOX_HIDE_LOW_LEVEL_LRIG").fire(); // levels 0 to 2
            assertEquals(List.of(level3), visibleGroups(profile));
            // OBS-D1-004 is level 3, so the matchup left is the mirror one and the one against
            // OBS-D1-003 is hidden.
            assertEquals(1, findAll(group, MatchupDetail.class, Node::isVisible).size());
            checkBox(profile, "UI_PROFILE_CHECKBOX_HIDE_LOW_LEVEL_LRIG").fire();
            // Sets the slider back to 0 and leaves the tab, so later tests see the default profile
            // view.
            find(profile, Slider.class, s -> true).setValue(0);
            UI.selectTab(UI.getTabHome());
        });
    }

    @Test
    void badgesChosenInTheProfileFollowTheName() throws Exception
    {
        final String me = newUsername();
        logIn(me, true);
        final ProfileUser profile = openProfile();
        ClientHarness.runOnFX(() -> {
            final ProfileBadges badges = find(profile, ProfileBadges.class, p -> true);
            // Badge slots are the StackPanes directly under the badges panel that have four
            // children each.
            final List<StackPane> slots = findAll(badges, StackPane.class, s -> s.getParent() == badges && s.getChildren().size() == 4);
            assertEquals(3, slots.size()); // badges.dat: 1, 2 and 3, none shown yet
            find(slots.get(1), CheckBox.class, x -> true).fire();
            find(slots.get(2), CheckBox.class, x -> true).fire();
            // Badges 2 and 3 are ticked, then 3 is moved before 2, so the chosen order is 3 then
            // 2.
            find(slots.get(2), Button.class, x -> x.getText().equals("◀")).fire(); // 1, 3, 2
            find(badges, Button.class, x -> x.getText().startsWith(LanguageParser.getString("UI_PROFILE_PANEL_BADGES_BUTTON"))).fire();
        });
        // Waits until the saved choice shows up as badge ids 3 and 2 for this name.
        awaitFX(() -> Arrays.equals(new int[]{3, 2}, UsernameData.getBadgeIds(me)));
        ClientHarness.runOnFX(() -> UI.selectTab(UI.getTabHome()));

        // the name as the server gives it at the next login
        UsernameData.updateAndGet(me, true);
        logIn(me, false);
        awaitFX(() -> Arrays.equals(new int[]{3, 2}, UsernameData.getBadgeIds(me)));
    }

    @Test
    void reportAndFeedbackAreKept() throws Exception
    {
        final String me = newUsername();
        logIn(me, true);
        final Path reports = folder.resolve("reports.txt");

        ClientHarness.runOnFX(() -> {
            // A game with id 77 and this user as host, so the report names both.
            UI.getTabGame().prepareNewGame(me, "op");
            Game.setCurrentGame(new Game(1, 77, GamePlayerRole.HOST, new Room(1, 0, CardConst.PlayFormat.DIVA,
                    Room.StartingPlayer.HOST, Room.TimeLimit.UNLIMITED, 0, me)));
            UI.getTabGame().getFieldSceneOverlay().toggleReportWindow();
            final OverlayWindowReport window = find(UI.getTabGame().getFieldSceneOverlay().getRootNode(),
                    OverlayWindowReport.class, w -> true);
            find(window, TextArea.class, t -> true).setText("The opponent stalls");
            window.getConfirmButton().fire();
        });
        // The report is written as the game id and the sender on one line, then the text, each
        // ending in a newline.
        awaitFX(() -> read(reports).contains("report in game 77 from " + me + "\nThe opponent stalls\n"));
        assertEquals(LanguageParser.getString("UI_ALERT_REPORT_SUCCESS"), closeAlert());
        ClientHarness.runOnFX(() -> UI.getTabGame().closeGame(false));

        // The feedback panel is handed this toggle; after a send it must be selected, and the text
        // area must be empty.
        final ToggleButton toggle = new ToggleButton();
        // A one-element array lets the FX lambda hand the text area back to the test thread.
        final TextArea[] text = new TextArea[1];
        ClientHarness.runOnFX(() -> {
            final RoomPanelFeedback panel = new RoomPanelFeedback(toggle);
            text[0] = find(panel, TextArea.class, t -> true);
            text[0].setText("More decks please");
            find(panel, Button.class, x -> x.getText().equals(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SEND"))).fire();
        });
        awaitFX(() -> text[0].getText().isEmpty() && toggle.isSelected());
        assertTrue(read(reports).contains("feedback from " + me + "\nMore decks please\n"));
        assertEquals(LanguageParser.getString("UI_ALERT_REPORT_SUCCESS"), closeAlert());
    }

    @Test
    void homeTabShowsTheStandInPage() throws Exception
    {
        // Calls the Home tab's onSelected, as selecting the tab would, then waits for the loaded
        // page to contain "Players online: ".
        ClientHarness.runOnFX(() -> UI.getTabHome().onSelected());
        final WebView web = (WebView) UI.getTabHome().getTabRoot().lookup(".web-view");
        awaitFX(() -> web.getEngine().getDocument() != null
                && web.getEngine().getDocument().getDocumentElement().getTextContent().contains("Players online: "));
    }

    @Test
    void anOlderClientDownloadsTheUpdateAndChecksItsHash() throws Exception
    {
        final Path jar = folder.resolve("update.jar");
        // A client at version 0.1 logs in; the server answers "!6" and includes the hash of the
        // update jar it serves.
        final Properties answer = post(AuthHandler.PATH, "username=nobody&password=" + PASSWORD + "&update_hash=&version=0.1");
        assertEquals("!6", answer.getProperty("response"));
        assertEquals(UtilHash.generateFileHash(jar), answer.getProperty("update_hash"));

        final Path installed = Path.of("downloads/update.jar");
        // Contents of any installed update before the test, or null, so the test can check they
        // are unchanged afterwards.
        final byte[] before = Files.exists(installed) ? Files.readAllBytes(installed) : null;
        Files.createDirectories(UPDATE_TEMP.getParent());
        // The first 1000 bytes of the jar stand at the temp path as an interrupted download that
        // the service must complete.
        Files.write(UPDATE_TEMP, Arrays.copyOf(Files.readAllBytes(jar), 1000)); // an interrupted download
        try {
            // a hash that doesn't match: downloaded, checked and not installed (a match would run update.sh and exit)
            Platform.runLater(() -> new UpdateProcedureService("0".repeat(64)).startDownload());
            // Done once the temp file has the full jar's size; the following line checks that its
            // contents match too.
            awaitFX(() -> Files.exists(UPDATE_TEMP) && size(UPDATE_TEMP) == size(jar));
            assertEquals(UtilHash.generateFileHash(jar), UtilHash.generateFileHash(UPDATE_TEMP));
            // Gives an install step time to run before checking that the installed file has not
            // changed.
            Thread.sleep(300);
            assertArrayEquals(before, Files.exists(installed) ? Files.readAllBytes(installed) : null);
        } finally {
            // Closes any update window left open; the window list is copied first because closing
            // a window changes it.
            ClientHarness.runOnFX(() -> new ArrayList<>(Window.getWindows()).stream()
                    .filter(w -> w instanceof UpdateProcedureService).forEach(w -> ((UpdateProcedureService) w).close()));
            Files.deleteIfExists(UPDATE_TEMP);
        }
    }

    @Test
    void aReplayDownloadReplacesALongerLeftoverAndFailsOnAWrongOrMissingFile() throws Exception
    {
        final Path replay = folder.resolve("game.replay");
        // A small replay whose file hash names it on the server.
        Files.writeString(replay, "1|host|guest\n");
        final String checksum = UtilHash.generateFileHash(replay);
        Downloads.publish("temp/" + checksum + ".replay", replay);
        final Path leftover = Path.of("downloads/temp/" + checksum + ".replay");
        Files.createDirectories(leftover.getParent());
        // The leftover starts with the same line but is 500 characters longer, so it cannot be the
        // finished file.
        Files.writeString(leftover, "1|host|guest\n" + "stale".repeat(100));
        try {
            // the Recent list's Watch and Save: a longer file left in downloads/temp is downloaded again, not written over
            final CompletableFuture<Path> done = new CompletableFuture<>();
            new GameDataDownloadService(checksum, done::complete).start();
            // The downloaded file must hold exactly the published replay, not the leftover's
            // longer contents.
            assertEquals(Files.readString(replay), Files.readString(done.get(10, TimeUnit.SECONDS)));

            // a file that doesn't match its checksum, and one the server doesn't have, end in the fail handler
            final String wrong = "0".repeat(64);
            Downloads.publish("temp/" + wrong + ".replay", replay);
            // One name is published under a checksum its contents don't have, the other is not
            // published at all; both must reach the fail handler within 10 seconds.
            for (final String name : List.of(wrong, "1".repeat(64))) {
                final CompletableFuture<Void> failed = new CompletableFuture<>();
                final GameDataDownloadService service = new GameDataDownloadService(name, path -> {});
                service.setOnDownloadFailed(() -> failed.complete(null));
                service.start();
                failed.get(10, TimeUnit.SECONDS);
            }
        } finally {
            // Removes every replay file these downloads may have left in downloads/temp.
            for (final String name : List.of(checksum, "0".repeat(64), "1".repeat(64)))
                Files.deleteIfExists(Path.of("downloads/temp/" + name + ".replay"));
        }
    }

    // ---- helpers ----

    private static String newUsername()
    {
        // The last three digits of the process id plus a counter: for example pid 12345 gives
        // "svc345_0", then "svc345_1".
        return "svc" + ProcessHandle.current().pid() % 1000 + "_" + nextUser++;
    }

    private static void addGame(final String host, final String hostLRIG, final String guest, final String guestLRIG,
            final GamePlayerRole winner)
    {
        final RoomInfo room = new RoomInfo(0, "", 0, CardConst.PlayFormat.DIVA.getId(), 0, 0, 0, host);
        room.setGuestUsername(guest);
        // Ids count down from -1000 with the history's size, so each added game gets its own
        // negative id; a null winner records a game with no result.
        GameHistory.add(-1000 - GameHistory.getGames().size(), room, hostLRIG, guestLRIG, winner, 3);
    }

    /** A game on the stand-in that the guest surrenders at once. */
    private static void surrenderedGame(final String host, final String guest) throws Exception
    {
        final RoomInfo room = new RoomInfo(0, "", 0, CardConst.PlayFormat.DIVA.getId(), 1, 0, 0, host);
        room.setGuestUsername(guest);
        final String data = StandInHarness.sampleDeck();
        final int gameId = -1000 - GameHistory.getGames().size();
        // Starts a game session numbered 61 with both players' keys and the sample deck.
        final GameSession session = new GameSession(61, gameId, room, new PlayerInfo(host, "HOST-KEY", data),
                new PlayerInfo(guest, "GUEST-KEY", data));
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sends "GG" with the guest's key to the session's port (GAME_PORT + 61), and waits
            // until the host's history holds the game.
            Packets.send(socket, new InetSocketAddress("127.0.0.1", GameSession.GAME_PORT + 61), "GG", "GUEST-KEY");
            awaitFX(() -> GameHistory.getGames(host).stream().anyMatch(g -> g.gameId() == gameId));
        } finally {
            // The session is closed even if the wait fails.
            session.close();
        }
    }

    /** Selects the Profile tab, which loads the profile, and returns it once shown. */
    private static ProfileUser openProfile() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            // Selecting Home first means the Profile tab is selected anew, even if it was already
            // shown.
            UI.selectTab(UI.getTabHome());
            UI.selectTab(UI.getTabProfile());
        });
        // The Profile tab stays locked while it loads, so an unlocked tab means the profile is
        // ready.
        awaitFX(() -> !UI.getTabProfile().isLocked());
        final ProfileUser[] profile = new ProfileUser[1];
        ClientHarness.runOnFX(() -> profile[0] = find(UI.getTabProfile().getTabRoot(), ProfileUser.class, p -> true));
        return profile[0];
    }

    private static List<String> visibleGroups(final ProfileUser profile)
    {
        final List<String> names = new ArrayList<>();
        for (final LRIGMatchupGroup group : findAll(profile, LRIGMatchupGroup.class, Node::isVisible))
            names.add(group.getText().substring(0, group.getText().indexOf(" [")));
        return names;
    }

    private static CheckBox checkBox(final ProfileUser profile, final String key)
    {
        return find(profile, CheckBox.class, c -> c.getText().equals(LanguageParser.getString(key)));
    }

    private static String read(final Path file)
    {
        try {
            // A missing or unreadable file gives "", so a polling condition simply stays false and
            // is checked again.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException ex) {
            return "";
        }
    }

    private static long size(final Path file)
    {
        try {
            return Files.size(file);
        } catch (IOException ex) {
            // -1 on any error, so a size comparison fails and the poll tries again.
            return -1;
        }
    }

    /** A matchup's marker text on hover: everyone's win rate and games, then the others'. */
    private static String globalStats(final double globalRate, final int globalGames, final double othersRate,
            final int othersGames)
    {
        // Example: globalStats(50, 4, 50, 2) gives the global label, " 50.00% (4 " and the games
        // label with ')', a newline, then the others label with " 50.00% (2 " and the games label
        // with ')'.
        final String games = " " + LanguageParser.getString("UI_PROFILE_STATS_INFO_GAMES") + ")";
        return LanguageParser.getString("UI_PROFILE_STATS_INFO_GLOBAL") + " " + String.format("%.02f", globalRate) + "% ("
                + globalGames + games + "\n" + LanguageParser.getString("UI_PROFILE_STATS_INFO_OTHERS") + " "
                + String.format("%.02f", othersRate) + "% (" + othersGames + games;
    }
}
