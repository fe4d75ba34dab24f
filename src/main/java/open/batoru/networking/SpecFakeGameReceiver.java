/*
 * Plays back a spectated game. Preloaded action lines are replayed through the parent receiver,
 * and once that fast-forward ends, the receiver keeps pulling the growing replay over HTTP. Each
 * process call stores its step in lastProcess before running it, so the same step can run again on
 * the FX thread when a download brings new order ids. Download results come back through
 * onDataReceived. That method either adds digit-led lines as action data or toggles the
 * disconnected screen, and it requests again when nothing new arrived. The executor exists only
 * after processEnd, so polling starts there.
 */
package open.batoru.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.core.rooms.Room;
import open.batoru.game.overlay.FieldSceneOverlay;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

public class SpecFakeGameReceiver extends FakeGameReceiver {
    /**
     * Milliseconds to wait before retrying after a failed download. It is also the minimum spacing
     * the empty-data branch enforces between such retries.
     */
    private static final int DATA_REQUEST_PERIOD = 3000;

    private long lastRequest;
    private final int gameId;
    private boolean hasFFEnded;
    private Runnable lastProcess;
    private ScheduledExecutorService executor;

    public SpecFakeGameReceiver(List<String> data, long timestampGameStart, int gameId) {
        super(data, timestampGameStart, null, 0);

        this.gameId = gameId;
    }

    public void onDataReceived(String data) {
        // Drops results that arrive after the game ended, after another game started, or after
        // this receiver was replaced, so a late download cannot touch a different game.
        if (!(Game.getCurrentGame() != null && Game.getCurrentGame().getGameState() != Game.GameState.POST_GAME && Game.getCurrentGame().getFakeReceiver() == this))
            return;

        System.out.println(">>> RQ: " + data);
        if (!data.isEmpty()) {
            var prevSize = actionData.size();
            data.lines().forEach(rawData -> {
                // Lines starting with a digit are action records. Any other line is a status line,
                // where a DC prefix shows the disconnected screen and an RC prefix hides it.
                if (Character.isDigit(rawData.charAt(0))) {
                    addData(rawData);
                } else {
                    FX.run(() -> {
                        if (rawData.startsWith("DC"))
                            UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
                        else if (rawData.startsWith("RC"))
                            UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
                    });
                }
            });
            // Only a change in the number of keys in actionData counts as progress. Otherwise
            // another download is started at once.
            if (actionData.size() != prevSize) {
                FX.run(lastProcess); // the step it retries works on the game field
            } else {
                executor.execute(this::requestData);
            }
        } else {
            // Empty data means the download failed. Retries are throttled to one scheduled request
            // per 3000 ms; for example, a failure 1200 ms after the last request returns without
            // scheduling anything.
            if (Instant.now().toEpochMilli() - lastRequest < DATA_REQUEST_PERIOD)
                return;
            lastRequest = Instant.now().toEpochMilli();
            executor.schedule(this::requestData, DATA_REQUEST_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public String getNextData(int orderId, RemoveOrderCondition removeCondition) {
        // During fast-forward, the preloaded data is served as in the parent class.
        if (!hasFFEnded)
            return super.getNextData(orderId, removeCondition);

        var list = actionData.get(orderId);
        // There is no entry for this order yet, so more data is requested and null is returned.
        if (list == null) {
            executor.execute(this::requestData);
            return null;
        } else if (list.isEmpty()) {
            // An emptied list whose next order is also absent means the held data ends here, so
            // more is requested. If order orderId + 1 is already held, no request is made.
            if (!actionData.containsKey(orderId + 1))
                executor.execute(this::requestData);
            return null;
        }

        // Returns the head record and removes it unless removeCondition rejects it, so a rejected
        // record stays in place for the next call.
        return removeCondition == null || removeCondition.shouldRemove(list.getFirst()) ? list.removeFirst() : list.getFirst();
    }

    private void requestData() {
        var pathTemp = Path.of("downloads/temp/spec/" + gameId + ".replay");
        var outputStream = new ByteArrayOutputStream();
        var downloader = new HTTPFileDownloader(outputStream);
        // Completion feeds the whole downloaded text back into onDataReceived. A failure passes an
        // empty string instead, which leads to a delayed retry.
        downloader.setOnDownloadCompleted(() -> onDataReceived(outputStream.toString()));
        try {
            downloader.download(NetConst.SV_HOST_URL + "/game/downloads/temp/spec/" + gameId + ".replay", pathTemp);
        } catch (IOException | InterruptedException ex) {
            Log.printMessage(true, "Warning: " + ex.getMessage());
            onDataReceived("");
        }
    }

    @Override
    public void processRequest(int orderId) {
        // Each process override records its call as lastProcess before running it, so
        // onDataReceived and processEnd can repeat the same step once new data exists.
        lastProcess = () -> super.processRequest(orderId);
        lastProcess.run();
    }

    @Override
    public void processIdle(int orderId) {
        lastProcess = () -> super.processIdle(orderId);
        lastProcess.run();
    }

    @Override
    public void processPicker(Picker<?> picker) {
        lastProcess = () -> super.processPicker(picker);
        lastProcess.run();
    }

    @Override
    public void forceConfirmWindow(OverlayWindow window) {
        lastProcess = () -> super.forceConfirmWindow(window);
        lastProcess.run();
    }

    @Override
    public void processEnd() {
        // Runs once; any later call is ignored.
        if (hasFFEnded)
            return;

        hasFFEnded = true;
        // The single-thread executor runs all download requests one after another. It is created
        // here, so it exists only once fast-forward has ended.
        executor = Executors.newSingleThreadScheduledExecutor();
        FX.run(() -> {
            FieldSceneOverlay fieldSceneOverlay = UI.getTabGame().getFieldSceneOverlay();
            if (fieldSceneOverlay == null)
                return;
            fieldSceneOverlay.showGameMessage(null);
            fieldSceneOverlay.showBlackScreen(false);
            boolean isTournamentGame = Game.getCurrentGame().getRoom().getTimeLimitMode() == Room.TimeLimit.TOURNAMENT;
            // A start timestamp of zero or less skips clock syncing. In tournament games, the
            // timer is shifted by the disconnect compensation minus the elapsed duration that was
            // just synced.
            if (getTimestampGameStart() > 0) {
                fieldSceneOverlay.getGameControls().syncElapsedGameDuration(getTimestampGameStart());
                if (isTournamentGame)
                    Game.getCurrentGame().adjustGameTimer(getTimeLimitDCCompensation() - fieldSceneOverlay.getGameControls().getCurrentGameDuration());
            }

            if (isPlayerDisconnected()) {
                fieldSceneOverlay.showDisconnectedScreen();
                if (isTournamentGame)
                    fieldSceneOverlay.getGameControls().updateGameTimer();
            }
        });

        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1.0);

        Log.printMessage(">>>>>>>>> FAKE END? (preloaded)");
        // Repeats the step that was running when the preloaded data ran out, now served by the
        // live branch of getNextData. This expects an earlier process call to have set
        // lastProcess.
        lastProcess.run();
    }

    @Override
    public void end() {
        // The executor is null if processEnd never ran.
        if (executor != null)
            executor.shutdownNow();
        super.end();
    }
}
