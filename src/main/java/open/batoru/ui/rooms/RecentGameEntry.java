/*
 * Builds a list entry for a finished game from an array of string fields, pushing the turn count,
 * LRIG images, life cloth counts and key images into the Room's player data. It also shows the
 * game id, an optional gradient background and any end reason other than NORMAL. Clicking the
 * entry downloads the replay data by checksum, parses it and starts playback. The save button,
 * shown only on hover, downloads the same data and writes it to a file the user picks. A static
 * flag shared by all entries lets only one download run at a time. dispose adds cleanup of the
 * save button to the parent's cleanup.
 */
package open.batoru.ui.rooms;

import java.io.File;

import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.parsers.LanguageParser;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;
import open.batoru.replays.UtilReplays;

public class RecentGameEntry extends LiveGameEntry {
    // Downloading should theoretically only be allowed 1 file at a time
    private static boolean isDownloadingReplayData = false;

    private final Button buttonSave;

    public RecentGameEntry(String[] data, Room room) {
        super(room);

        String checksum = data[0];
        // A non-numeric field makes parseInt throw, so the entry is never built.
        int gameId = Integer.parseInt(data[5]);

        // Game Id display

        HBox content = new HBox();
        content.setSpacing(5);

        Text textGameId = new Text("#" + gameId);
        content.getChildren().add(textGameId);

        StackPane.setAlignment(content, Pos.TOP_LEFT);
        // addFirst puts the id row at the bottom of the StackPane's painting order, beneath
        // children added later.
        getContent().getChildren().addFirst(content);

        // Background

        if (!data[9].isEmpty()) {
            // Added with addFirst after the id row, the gradient becomes child 0 and is painted
            // behind the id text; an empty field means no background at all.
            getContent().getChildren().addFirst(UtilReplays.createReplayEntryGradientBackground(Boolean.parseBoolean(data[9])));
        }

        room.getTurnCountProperty().set(Integer.parseInt(data[8]));

        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGCenterImageProperty().set(data[10]);
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistLeftImageProperty().set(data[11]);
        room.getPlayerData(Game.GamePlayerRole.HOST).getLRIGAssistRightImageProperty().set(data[12]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGCenterImageProperty().set(data[13]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistLeftImageProperty().set(data[14]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLRIGAssistRightImageProperty().set(data[15]);

        room.getPlayerData(Game.GamePlayerRole.HOST).getLifeClothCountProperty().set(Integer.parseInt(data[16]));
        room.getPlayerData(Game.GamePlayerRole.GUEST).getLifeClothCountProperty().set(Integer.parseInt(data[17]));

        room.getPlayerData(Game.GamePlayerRole.HOST).getKeysImagesProperty().set(data[18]);
        room.getPlayerData(Game.GamePlayerRole.GUEST).getKeysImagesProperty().set(data[19]);

        // A 20-field row has no end-reason field and counts as NORMAL; otherwise data[20] is an
        // ordinal, so "0" selects the first constant and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        ReplayDataParser.GameEndReason gameEndReason = data.length == 20 ?
                ReplayDataParser.GameEndReason.NORMAL :
                ReplayDataParser.GameEndReason.values()[Integer.parseInt(data[20])];

        // Indicate that the game ended due to a reason other than a player loss

        if (gameEndReason != ReplayDataParser.GameEndReason.NORMAL) {
            Text textGameEndReason = new Text("[" + gameEndReason.label + "]");
            textGameEndReason.getStyleClass().add("ui_rooms_panel_saved_list_entry_info_text");

            StackPane.setAlignment(textGameEndReason, Pos.BOTTOM_CENTER);
            getContent().getChildren().add(textGameEndReason);
        }

        // On clicking, download and watch as replay

        setOnMouseClicked((event -> {
            if (isDownloadingReplayData || !UtilReplays.canWatchGames()) {
                return;
            }
            isDownloadingReplayData = true;

            GameDataDownloadService service = new GameDataDownloadService(checksum, (pathTemp) -> {
                // Cleared before the check below, so a download that ends without playback still
                // frees the flag for the next one.
                isDownloadingReplayData = false;
                // Checked again because watching may stop being allowed while the download runs.
                if (!UtilReplays.canWatchGames()) {
                    return;
                }

                ReplayDataParser parser = new ReplayDataParser(pathTemp);
                parser.parse();

                ReplayStartProcedure.play(parser);
                // The null check covers the case where play leaves no current game; otherwise the
                // replay's checksum is recorded on that game.
                if (Game.getCurrentGame() != null) {
                    Game.getCurrentGame().setSourceReplayChecksum(checksum);
                }
            });
            // Without this, a failed download would leave the flag set and block downloads from
            // every entry.
            service.setOnDownloadFailed(() -> isDownloadingReplayData = false);
            service.start();
        }));

        // Button to download the replay file

        this.buttonSave = new Button(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
        buttonSave.setFont(Font.font(10));
        buttonSave.setOnAction((event) -> {
            if (isDownloadingReplayData) {
                return;
            }
            File newFile = UtilReplays.showSaveReplayDialog(gameId);
            // A null result from the dialog ends the action before the flag is set or anything is
            // downloaded.
            if (newFile == null) {
                return;
            }

            // Attempt to download replay file

            isDownloadingReplayData = true;
            GameDataDownloadService service = new GameDataDownloadService(checksum, (pathTemp) -> {
                isDownloadingReplayData = false;
                UtilReplays.saveReplay(pathTemp, newFile);
            });
            service.setOnDownloadFailed(() -> isDownloadingReplayData = false);
            service.start();
        });

        // Unbound again in dispose.
        buttonSave.visibleProperty().bind(hoverProperty());
        StackPane.setAlignment(buttonSave, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(buttonSave, new Insets(0, 5, 0, 0));
        getContent().getChildren().add(buttonSave);

        // Change the displayed colour when hovering the mouse over a selectable entry
        setOnMouseEntered((event) -> {
            if (UtilReplays.canWatchGames()) {
                // Highlights only under the same condition that lets a click start a replay; mouse
                // exit always clears the highlight.
                pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), true);
            }
        });
        setOnMouseExited((event) -> {
            pseudoClassStateChanged(PseudoClass.getPseudoClass("highlight"), false);
        });
    }

    @Override
    public void dispose() {
        super.dispose();

        // Runs after the parent's cleanup, detaching the save handler and the hover binding.
        buttonSave.setOnAction(null);
        buttonSave.visibleProperty().unbind();
    }
}
