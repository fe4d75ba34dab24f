package open.batoru;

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

    private ClientHarness()
    {
    }

    public static synchronized void start() throws Exception
    {
        if (started)
            return;
        startToolkit();
        runOnFX(() -> new Main().start(new Stage()));
        started = true;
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
