/*
 * Covers the game view with an end-of-game screen showing a large message, an optional subtitle,
 * an end-game button and a replay button. The replay button starts disabled with a waiting label
 * until receiveReplayData supplies a checksum. It then becomes a download button that picks a
 * target file, downloads the replay through GameDataDownloadService and hands it to UtilReplays
 * for saving. With auto-saving on, the download starts at once, and dispose clears both button
 * handlers.
 */
package open.batoru.game.overlay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.UtilReplays;
import open.batoru.ui.FX;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayWinScreen extends StackPane implements Disposable {

    private final Button buttonEndGame;
    private final Button buttonReplay;

    public OverlayWinScreen(String message, String subtitle) {
        this.setBackground(UIConst.Style.BACKGROUND_OVERLAY);

        VBox boxMessage = new VBox();
        boxMessage.setSpacing(10);

        Text text = new Text(message);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 72));
        text.setFill(Color.KHAKI);
        // Added straight to the stack pane, so the title is centred.
        getChildren().add(text);

        if (subtitle != null) {
            Text textSub = new Text(subtitle);
            textSub.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
            textSub.setFill(Color.WHITE);
            getChildren().add(textSub);
            // The top margin pushes the subtitle down below the centred title.
            StackPane.setMargin(textSub, new Insets(110, 0, 0, 0));
        }

        this.buttonEndGame = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON"));
        this.buttonEndGame.setOnAction(e -> {
            // Passes whether the game is still active on to closeGame.
            UI.getTabGame().closeGame(Game.getCurrentGame().isActiveGame());
        });
        StackPane.setAlignment(this.buttonEndGame, Pos.BOTTOM_CENTER);
        // Bottom margins of 220 here and 180 for the replay button place the replay button under
        // this one.
        StackPane.setMargin(this.buttonEndGame, new Insets(0, 0, 220, 0));

        this.buttonReplay = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_WAIT"));
        // Stays disabled until receiveReplayData supplies a usable checksum.
        this.buttonReplay.setDisable(true);
        StackPane.setAlignment(this.buttonReplay, Pos.BOTTOM_CENTER);
        StackPane.setMargin(this.buttonReplay, new Insets(0, 0, 180, 0));

        if (!Game.getCurrentGame().isActiveGame() && Game.getCurrentGame().getSourceReplayChecksum() == null) {
            // Hide the replay button for inactive games without a source replay checksum
            this.buttonReplay.setVisible(false);
            // Unmanaged as well as hidden, so it takes no layout space.
            this.buttonReplay.setManaged(false);
        }

        getChildren().addAll(this.buttonEndGame, this.buttonReplay);
    }

    public final void receiveReplayData(String checksum) {
        // A null, empty or marker checksum leaves the button disabled with a no-replay label, and
        // no download handler is set.
        if (checksum==null || checksum.isEmpty() || checksum.equals("!3")) {
            this.buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_NO"));
            return;
        }

        this.buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
        this.buttonReplay.setDisable(false);
        this.buttonReplay.setOnAction(e -> {
            File newFile;
            // The automatic path applies only when there is no fake receiver; otherwise the user
            // picks the file in a dialog.
            if (Settings.INSTANCE.shouldAutoSaveReplays() && Game.getCurrentGame().getFakeReceiver() == null) {
                Path directory;
                try {
                    directory = Path.of("replays/");
                    // createDirectory makes only the last level, which suffices for a directory
                    // directly under the working directory.
                    if (!Files.exists(directory)) {
                        Files.createDirectory(directory);
                    }
                } catch (IOException ex) {
                    // Failed to create directory, use current dir instead
                    directory = Path.of(".");
                }

                // For example, game id 42 in the replays directory gives replays/game-42.replay.
                newFile = directory.resolve("game-" + Game.getCurrentGame().getGameId() + ".replay").toFile();
            } else {
                // Show a save file dialog
                newFile = UtilReplays.showSaveReplayDialog(Game.getCurrentGame().getGameId());
            }

            if (newFile == null) {
                // No target file chosen
                return;
            }

            this.buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD_PROG"));
            // Disabled during the download so a second download cannot start; the success and
            // failure callbacks both enable it again.
            this.buttonReplay.setDisable(true);

            GameDataDownloadService service = new GameDataDownloadService(checksum, pathTemp -> {
                this.buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
                this.buttonReplay.setDisable(false);

                // Save the downloaded replay into the chosen file
                UtilReplays.saveReplay(pathTemp, newFile);
            });
            service.setOnDownloadFailed(() -> FX.run(() -> {
                this.buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
                this.buttonReplay.setDisable(false);
            }));
            service.start();
        });

        // Runs only after the handler is set and the button enabled, so firing it starts the
        // download flow; without a fake receiver the file goes to the replays directory with no
        // dialog.
        if (Settings.INSTANCE.shouldAutoSaveReplays()) {
            // Automatic download replay is enabled
            // Automatically fire download replay action
            this.buttonReplay.fire();
        }
    }

    @Override
    public void dispose() {
        // Dropping the handlers makes later clicks do nothing, but a download already started
        // keeps its own callbacks.
        this.buttonEndGame.setOnAction(null);
        this.buttonReplay.setOnAction(null);
    }

}
