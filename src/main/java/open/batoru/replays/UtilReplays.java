/*
 * Static helpers around replays: deciding whether one may start, choosing where a finished replay
 * goes and moving it there, building the room for local playback, and styling win/loss list
 * entries. Replay files carry the ".replay" extension, both in the save dialog filter and when
 * moved.
 */
package open.batoru.replays;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.stage.FileChooser;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class UtilReplays
{
    /**
     * True only when no game is current and the game tab is disabled.
     */
    public static boolean canWatchGames()
    {
        return Game.getCurrentGame() == null && !UI.isTabEnabled(UI.getTabGame());
    }

    /**
     * Suggests "game-<id>" inside "replays/" and creates that folder if it is absent, using the
     * working directory if creation fails. Returns null when the user cancels, as FileChooser
     * does.
     */
    public static File showSaveReplayDialog(int gameId)
    {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Save Replay");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Open!batoru Replay Data", "*.replay"));

        try
        {
            Path directory = Path.of("replays/");
            if(!Files.exists(directory))
            {
                Files.createDirectory(directory);
            }
            fileChooser.setInitialDirectory(directory.toFile());
        }
        catch(IOException e) // "replays" couldn't be created - fall back to the working directory
        {
            fileChooser.setInitialDirectory(new File("."));
        }
        fileChooser.setInitialFileName("game-" + gameId);

        return fileChooser.showSaveDialog(Main.getStage());
    }

    public static void saveReplay(Path pathTemp, File newFile)
    {
        try
        {
            // Uses a plain string check on the path: "game-7" becomes sibling "game-7.replay",
            // while "game-7.replay" is kept as is.
            Path pathDest = newFile.getPath().endsWith(".replay") ? newFile.toPath() : newFile.toPath().resolveSibling(newFile.getName() + ".replay");
            // This moves rather than copies, so the temp file is gone on success, and an existing
            // destination file is overwritten.
            Files.move(pathTemp, pathDest, StandardCopyOption.REPLACE_EXISTING);
            // There is no success alert when auto-save is on, but failures are always reported
            // below.
            if(!Settings.INSTANCE.shouldAutoSaveReplays())
            {
                new Alert(Alert.AlertType.INFORMATION, LanguageParser.getString("UI_ALERT_REPLAY_DOWNLOAD_SUCCESS")).showAndWait();
            }
        }
        catch(IOException e)
        {
            new Alert(Alert.AlertType.ERROR,
                    LanguageParser.getString("UI_ALERT_REPLAY_DOWNLOAD_FAIL") + "\n" + e.getMessage()).showAndWait();
        }
    }

    /**
     * ReplayStartProcedure.play(parser) uses this room and takes its local-replay branch only when
     * getRoomId() returns 0. The opponent name goes to the GUEST slot.
     */
    public static Room prepareFakeRoom(CardConst.PlayFormat playFormat, String username, String usernameOP)
    {
        Room room = new Room(0, 0, playFormat, Room.StartingPlayer.RANDOM, Room.TimeLimit.UNLIMITED, 0, username);
        room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(usernameOP);

        return room;
    }

    /**
     * A win gives green at 0.25 opacity fading to transparent from left to right, aligned left; a
     * loss gives red, mirrored from the right edge. Coordinates are proportional, so the fade
     * spans the pane's width, which is capped at 100.
     */
    public static StackPane createReplayEntryGradientBackground(boolean isWin)
    {
        StackPane containerBackground = new StackPane();
        containerBackground.setMaxWidth(100);
        containerBackground.setBackground(new Background(new BackgroundFill(
                new LinearGradient(isWin ? 0 : 1, 0, isWin ? 1 : 0, 0, true, CycleMethod.NO_CYCLE,
                        new Stop(0, isWin ? Color.rgb(0, 255, 0, 0.25) : Color.rgb(255, 0, 0, 0.25)),
                        new Stop(1, Color.TRANSPARENT)), null, null)));

        StackPane.setAlignment(containerBackground, isWin ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        // The margin of -5 lets the pane extend 5 pixels past its slot on each side.
        StackPane.setMargin(containerBackground, new Insets(-5));

        return containerBackground;
    }

    private UtilReplays() {}
}
