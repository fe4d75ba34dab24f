package open.batoru;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RoomList;

/**
 * Starts the client once per test class (each runs in its own JVM), as Main does: Main.start on the FX thread, with
 * the repo root as the working folder. The class's tests that need the built UI share this one window.
 */
public final class ClientHarness
{
    private static final Path SETTINGS_FILE = Path.of("settings.cfg");
    private static boolean started;
    private static String baseUrl;

    private ClientHarness()
    {
    }

    public static synchronized void start() throws Exception
    {
        // Later calls in the same JVM reuse the first window.
        if (started)
            return;
        // This must come before Main starts, which reads the server address from the settings.
        pointAtThisMachine();
        startToolkit();
        runOnFX(() -> new Main().start(new Stage()));
        // Set only after Main.start returned without throwing, so a failed start is tried again.
        started = true;
    }

    /**
     * Points the client's server address and base URL (settings.cfg, read once into NetConst) at this machine,
     * before anything reads them. Every test that talks to a server calls this first.
     * @return The HTTP base URL, on a port that was free
     */
    public static synchronized String pointAtThisMachine() throws IOException
    {
        if (baseUrl == null) {
            Settings.INSTANCE.init();
            // Port 0 lets the system pick a free port. The socket is closed at once so a test
            // server can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                baseUrl = "http://127.0.0.1:" + socket.getLocalPort();
            }
            Settings.INSTANCE.getParser().updateValue("SV_HOST_ADDRESS", "127.0.0.1");
            Settings.INSTANCE.getParser().updateValue("SV_HOST_URL", baseUrl);
        }
        return baseUrl;
    }

    public static synchronized void startToolkit()
    {
        // test mode, as a command-line argument starts it: no window flash, and no alert sound, whose AWT toolkit
        // can hang the JVM's exit
        Main.testPort = 100;
        try {
            Platform.startup(() -> {});
            // Without this, closing the last window would end the toolkit for the rest of the test
            // class.
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is already running
        }
    }

    public static void runOnFX(final Runnable task) throws Exception
    {
        final CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        // Waits up to 60 s. Failures of the task come back as an ExecutionException, and a hang as
        // a TimeoutException.
        done.get(60, TimeUnit.SECONDS);
    }

    /**
     * Reads the repo root's settings.cfg, which the tests rewrite, to put it back after them.
     * @return Its bytes, or null where there is none
     */
    public static byte[] readSettingsFile() throws IOException
    {
        return Files.exists(SETTINGS_FILE) ? Files.readAllBytes(SETTINGS_FILE) : null;
    }

    /**
     * Puts back the settings.cfg that readSettingsFile read.
     * @param saved Its bytes, or null to delete the file
     */
    public static void restoreSettingsFile(final byte[] saved) throws IOException
    {
        if (saved != null)
            Files.write(SETTINGS_FILE, saved);
        else
            Files.deleteIfExists(SETTINGS_FILE);
    }

    /**
     * Sets the client version that Settings reads from the packaged jar's manifest (there is none in the tests).
     * @param version The version to set
     * @return The version before
     */
    public static String setClientVersion(final String version) throws ReflectiveOperationException
    {
        final Field field = Settings.class.getDeclaredField("gameVersionClient");
        // The field is private, so reflection is the only way to set it.
        field.setAccessible(true);
        final String before = (String) field.get(Settings.INSTANCE);
        field.set(Settings.INSTANCE, version);
        return before;
    }

    /**
     * Checks a condition on the FX thread every 100 ms until it holds or 15 s have passed.
     * @return Whether it held in time
     */
    public static boolean waitFor(final BooleanSupplier condition) throws Exception
    {
        return waitFor(15000, condition);
    }

    /**
     * Checks a condition on the FX thread every 100 ms until it holds or the time is up.
     * @param millis How long to wait
     * @return Whether it held in time
     */
    public static boolean waitFor(final long millis, final BooleanSupplier condition) throws Exception
    {
        final long end = System.currentTimeMillis() + millis;
        // An array, because the lambda may only capture effectively final locals.
        final boolean[] met = new boolean[1];
        while (System.currentTimeMillis() < end) {
            // Each check runs on the FX thread, so it may read UI state; the wait also lets queued
            // FX work run first.
            runOnFX(() -> met[0] = condition.getAsBoolean());
            if (met[0])
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** As waitFor, failing the test where the condition did not hold within 15 s. */
    public static void awaitFX(final BooleanSupplier condition) throws Exception
    {
        if (!waitFor(condition))
            throw new AssertionError("condition not met within 15 s");
    }

    /**
     * Waits for the client's alert dialog and closes it with its OK button.
     * @return The alert's text
     */
    public static String closeAlert() throws Exception
    {
        final CompletableFuture<DialogPane> alert = new CompletableFuture<>();
        // The future only holds the dialog found on the FX thread; the wait fails the test after
        // 15 s.
        awaitFX(() -> {
            Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .findFirst().ifPresent(w -> alert.complete((DialogPane) w.getScene().getRoot()));
            return alert.isDone();
        });
        final DialogPane dialog = alert.get();
        runOnFX(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        // Read after the OK button was fired; the pane object still holds its text.
        return dialog.getContentText();
    }

    /** Closes the game tab's game, if there is one (on the FX thread). */
    public static void closeCurrentGame()
    {
        if (Game.getCurrentGame() != null)
            UI.getTabGame().closeGame(false);
    }

    /** As after a user's game: the game tab closed and the rooms controls back (reconnecting as host locks them). */
    public static void leaveTheGameAndTheRooms() throws Exception
    {
        runOnFX(() -> {
            closeCurrentGame();
            Player.setCurrentRoom(null);
            UI.getTabRooms().getControls().toggleRoomControls(false);
            UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
        });
    }

    /** Selects one of the Rooms tab's game lists (Live, Recent, Saved) as a user does and returns its list. */
    public static RoomList selectGamesTab(final String labelKey) throws Exception
    {
        final RoomList[] list = new RoomList[1];
        runOnFX(() -> {
            final TabPane tabs = (TabPane) UI.getTabRooms().getTabRoot().lookup(".tab-pane");
            for (final Tab tab : tabs.getTabs()) {
                // Matched by the label's ending, so any text before the label still matches.
                if (tab.getText().endsWith(LanguageParser.getString(labelKey))) {
                    tabs.getSelectionModel().select(tab);
                    // If several tabs match, the last one wins; if none match, this returns null.
                    list[0] = (RoomList) ((ScrollPane) tab.getContent()).getContent();
                }
            }
        });
        return list[0];
    }
}
