package open.batoru.ui;

import javafx.application.Platform;

/**
 * Runs tasks on the JavaFX Application Thread, from whichever thread calls.
 */
public final class FX {

    /**
     * Use this method to run a task on the JavaFX Application Thread.
     * On that thread the task runs at once; from any other thread it is passed to {@link Platform#runLater(Runnable)}.
     * @param task the task to run.
     */
    public static void run(final Runnable task) {
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    // Prevent instantiation
    private FX() {}
}
