package open.batoru;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts the client once per test run, as Main does: Main.start on the FX thread, with the repo root as the
 * working folder. Tests that need the built UI share this one window.
 */
public final class ClientHarness
{
    private static boolean started;
    private static String baseUrl;

    private ClientHarness()
    {
    }

    public static synchronized void start() throws Exception
    {
        if (started)
            return;
        pointAtThisMachine();
        startToolkit();
        runOnFX(() -> new Main().start(new Stage()));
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
        try {
            Platform.startup(() -> {});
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
        done.get(60, TimeUnit.SECONDS);
    }
}
