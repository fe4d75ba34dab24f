package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.networking.HTTPFileDownloader;
import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;

/**
 * Downloads replay data to a temporary file and passes the path of that file
 * to the given handler.
 */
public class GameDataDownloadService {

    private final String checksum;
    private final OnDownloadCompletedHandler handler;
    private Runnable handlerFail;
    
    /**
     * Constructs a service which downloads a replay file from the given checksum
     * of the file.
     */
    public GameDataDownloadService(String checksum, OnDownloadCompletedHandler handler) {
        this.checksum = checksum;
        this.handler = handler;
    }
    
    /**
     * Constructs a service configured to download a replay file from the spectate
     * directory by game ID.
     */
    public GameDataDownloadService(int gameId, OnDownloadCompletedHandler handler) {
        // Game 42 yields "spec/42", so the file lands in downloads/temp/spec/42.replay and skips
        // the hash check.
        this.checksum = "spec/" + gameId;
        this.handler = handler;
    }
    
    public void setOnDownloadFailed(Runnable handlerFail) {
        this.handlerFail = handlerFail;
    }
    
    public void start() {
        // The checksum doubles as file name and URL path segment, so it must be usable in both.
        Path pathTemp = Path.of("downloads/temp/" + checksum + ".replay");
        
        // Each call to start spawns its own download thread.
        new Thread(() -> {
            HTTPFileDownloader downloader = new HTTPFileDownloader();
            downloader.setOnDownloadCompleted(() -> {
                String hashDownloaded = UtilHash.generateFileHash(pathTemp);
                // Spectated and private replays are accepted without a hash
                // check; any other file must match the expected checksum.
                if (checksum.startsWith("spec") ||
                        checksum.startsWith("private") ||
                        hashDownloaded.equals(checksum)) {
                    Platform.runLater(() -> {
                        handler.handle(pathTemp);
                    });
                } else if (handlerFail != null) {
                    // Runs on the download thread, not the FX thread, unlike the success handler;
                    // callers touching the UI must switch threads themselves.
                    handlerFail.run();
                }
            });
            try {
                downloader.download(NetConst.SV_HOST_URL + "/game/downloads/temp/" + checksum + ".replay",
                        pathTemp);
            } catch (IOException | InterruptedException ex) {
                // Download errors take the same fail path as a hash mismatch; the fail handler may
                // be unset.
                if (handlerFail != null) {
                    handlerFail.run();
                }
                Log.printMessage(true, ex.getMessage());
            }
        }).start();
    }
    
    @FunctionalInterface
    public interface OnDownloadCompletedHandler {
        void handle(Path path);
    }
}
