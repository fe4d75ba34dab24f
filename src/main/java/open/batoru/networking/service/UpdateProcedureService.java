/*
 * Shows a small modal window owned by the main stage while an update JAR downloads on a worker
 * thread. The worker posts progress to the bar and text on the JavaFX thread. When the file's hash
 * matches the expected one, it moves the file into place and runs the platform's update script,
 * then exits. Closing the window cancels a running download. showUpdatePrompt skips the download
 * and runs the script directly after the user confirms.
 */
package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import open.batoru.Main;
import open.batoru.networking.HTTPFileDownloader;
import open.batoru.networking.NetConst;
import open.batoru.networking.UtilHash;
import open.batoru.parsers.LanguageParser;

public class UpdateProcedureService extends Stage {
    
    /**
     * The hash is compared case-insensitively with the downloaded file's hash. It is null when the
     * prompt path creates this window, which never downloads.
     */
    private final String expectedAutoUpdateServiceHash;
    private final ProgressBar progressBar;
    private final Text textProgress;
    /**
     * Written by the worker thread and cleared when the download finishes; the close handler and
     * startDownload read it to tell whether a download is in progress.
     */
    private HTTPFileDownloader downloader;
    
    public UpdateProcedureService(String expectedAutoUpdateServiceHash) {
        this.expectedAutoUpdateServiceHash = expectedAutoUpdateServiceHash;
        initStyle(StageStyle.UTILITY);
        VBox root = new VBox();
        Scene scene = new Scene(root);
        setScene(scene);
        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        initOwner(Main.getStage());
        setOnCloseRequest(e -> {
            if (downloader != null) {
                downloader.cancel();
            }
        });
        
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(10));
        root.setSpacing(10);
        
        Text text = new Text(LanguageParser.getString("UI_UPDATE_DOWNLOAD"));
        
        progressBar = new ProgressBar();
        progressBar.setProgress(-1);    // indeterminate until the first progress update
        textProgress = new Text("0%");
        // The bar stretches to the window's width.
        progressBar.prefWidthProperty().bind(widthProperty());
        
        root.getChildren().addAll(text, progressBar, textProgress);
    }
    
    public void startDownload() {
        // The download field is set inside the worker, so this guard only takes effect once that
        // thread has created the downloader.
        if (downloader != null) {
            return;
        }
        // The worker starts before showAndWait, because showAndWait blocks until the window
        // closes.
        new Thread(new DownloadRunnable()).start();
        showAndWait();
    }
    
    /**
     * Uses 1024-based units: 512 gives "512 B", 1536 gives "1.50 kB", and 1048576 gives "1.00 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f kB", bytes / 1024.0);
        } else {
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        }
    }
    
    public void runAutoUpdater() {
        try {
            ProcessBuilder builder;
            // On Windows, "cmd /c start" launches the batch file. Elsewhere nohup runs the shell
            // script from the working directory. Both are passed "-auto".
            if (System.getProperty("os.name").startsWith("Win")) {
                builder = new ProcessBuilder("cmd.exe", "/c", "start", "update.bat", "-auto");
            } else {
                builder = new ProcessBuilder("nohup", "./update.sh", "-auto");
            }
            builder.start();
            // The client exits right after launching the script, so the update can run on its own.
            System.exit(0);
        } catch (IOException ex) {
            // The error alert is posted with Platform.runLater, because this method can be called
            // from the download worker thread.
            Platform.runLater(() -> {
                new Alert(Alert.AlertType.ERROR,
                        ex.getMessage(),
                        new ButtonType[0]).showAndWait();
            });
        }
    }
    
    public static void showUpdatePrompt() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                LanguageParser.getString("UI_ALERT_UPDATE"),
                new ButtonType[] { ButtonType.YES, ButtonType.NO });
        alert.setHeaderText(LanguageParser.getString("UI_ALERT_UPDATE_HEADER"));
        alert.showAndWait();
        // Any answer other than YES, including closing the dialog, cancels the update.
        if (alert.getResult().getButtonData() != ButtonBar.ButtonData.YES) {
            return;
        }
        // This window is never shown or used for downloading; it only provides runAutoUpdater.
        UpdateProcedureService updateProcedure = new UpdateProcedureService(null);
        updateProcedure.runAutoUpdater();
    }
    
    private class DownloadRunnable implements Runnable {
        
        private final DecimalFormat FORMATTER = new DecimalFormat("0.00");
        
        @Override
        public void run() {
            Path pathTemp = Path.of("downloads/temp/update.jar");

            // Each progress report is forwarded to the JavaFX thread before the controls are
            // touched.
            downloader = new HTTPFileDownloader((existingFileSize, fileSize) -> {
                Platform.runLater(() -> {
                    // For example, 512 of 2048 bytes gives 25.0: the bar is set to 0.25 and the
                    // text reads "25.00% (512 B / 2.00 kB)".
                    double percent = 100.0 * existingFileSize / fileSize;
                    progressBar.setProgress(percent / 100);
                    textProgress.setText(FORMATTER.format(percent) + "% (" +
                            formatBytes(existingFileSize) + " / " +
                            formatBytes(fileSize) + ")");
                });
            });
            downloader.setOnDownloadCompleted(() -> {
                // Clearing the field means a later close no longer tries to cancel a finished
                // download.
                downloader = null;
                String hashDownloaded = UtilHash.generateFileHash(pathTemp);
                // The move and the update script run only on a hash match.
                if (hashDownloaded.equalsIgnoreCase(expectedAutoUpdateServiceHash)) {
                    try {
                        // Any existing downloads/update.jar is overwritten before the script runs.
                        Files.move(pathTemp,
                                Path.of("downloads/update.jar"),
                                StandardCopyOption.REPLACE_EXISTING);
                        runAutoUpdater();
                    } catch (IOException ex) {
                        System.err.println(ex.getMessage());
                    }
                }
            });
            try {
                downloader.download(NetConst.SV_HOST_URL + "/game/downloads/update.jar",
                        pathTemp);
            } catch (IOException | InterruptedException ex) {
                System.err.println(ex.getMessage());
            }
        }
    }
}
