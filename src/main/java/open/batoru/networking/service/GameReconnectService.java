/*
 * Rejoins a game still in progress for the player's room. start() finds the room, works out the
 * player's role, installs a new current Game and readies the room and game tabs. It then sends a
 * reconnect attempt on a background thread. On success the reply holds a replay checksum. The
 * replay is downloaded, and its lines are fed through a fake receiver on the already open socket
 * to catch up to the live game. On failure the tabs are reset.
 */
package open.batoru.networking.service;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.Game.GameState;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.networking.FakeGameReceiver;
import open.batoru.networking.connection.GameSendPlayerReconnectAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.RunnableConnection.ResponseStatus;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;
import open.batoru.ui.rooms.RoomListEntry;

/**
 * Rejoins the game the player's room is currently playing.
 */
public class GameReconnectService {

    /**
     * Identifies the game server port; it is used for the reconnect attempt and for the fake
     * receiver.
     */
    private final int portOffset;
    private final int gameId;
    /**
     * Set only once the connection thread starts, so an early return lets start() be tried again
     * later.
     */
    private Thread thread;

    public GameReconnectService(int portOffset, int gameId) {
        this.portOffset = portOffset;
        this.gameId = gameId;
    }

    public GameReconnectService(Game game) {
        this.portOffset = game.getGameServerPortOffset();
        this.gameId = game.getGameId();
    }

    public void start() {
        // Prevents a second reconnect once one has begun.
        if (thread != null) {
            return;
        }
        Room room = UI.getTabRooms().getRoomCoordinator().getRoomByUsername(Player.getUsername());
        // Reconnecting requires that the player's room is both known to the coordinator and listed
        // live; otherwise start() does nothing.
        if (room == null || UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId()) == null) {
            return;
        }
        UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId()).select();
        GamePlayerRole currentRole;
        // The player is the host only if their name matches the host slot's name; any other match
        // is treated as guest.
        if (room.getPlayerData(GamePlayerRole.HOST).getPlayerName().equals(Player.getUsername())) {
            currentRole = GamePlayerRole.HOST;
        } else {
            currentRole = GamePlayerRole.GUEST;
        }
        // The game must be current before the tab is prepared, because the later callbacks read it
        // through Game.getCurrentGame().
        Game game = new Game(portOffset, gameId, currentRole, room);
        Game.setCurrentGame(game);

        // Prepare tab
        if (currentRole == GamePlayerRole.HOST) {
            // Only the host's room controls are switched on, and list controls are disabled while
            // the game runs.
            UI.getTabRooms().getControls().toggleRoomControls(true);
            UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(false);
        }
        UI.getTabGame().prepareNewGame(
                Player.getUsername(),
                room.getPlayerData(GamePlayerRole.getOpponentRole(currentRole))
                        .getPlayerName()
        );
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_GAME"));

        // Appends the game ID to the game tab's title, e.g. " [#42]" for game 42.
        UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]");

        RunnableConnection connectionGame = new RunnableConnection(
                () -> {
                    return new GameSendPlayerReconnectAttempt(portOffset);
                },
                (socketReceiverGame, ppGame, statusGame) -> {
                    // Receive handler for reconnection
                    if (statusGame != ResponseStatus.SUCCESS) {
                        // This runs on the JavaFX thread through RunnableConnection, so a blocking
                        // alert is allowed here. After it closes, the room entry, game tab and
                        // controls are reset.
                        Alert alert = new Alert(
                                Alert.AlertType.ERROR,
                                LanguageParser.getString("UI_ALERT_RECONNECT"),
                                new ButtonType[0]);
                        alert.showAndWait();
                        RoomListEntry entry = UI.getTabRooms().getRoomListLive().getEntry(room.getRoomId());
                        if (entry != null) {
                            entry.deselect();
                        }
                        UI.getTabRooms().getRoomListLive().removeEntry(room.getRoomId());
                        UI.getTabGame().closeGame();
                        UI.getTabRooms().getControls().toggleRoomControls(false);
                        UI.getTabRooms().getControls().getControlsOpen().setListControlsEnabled(true);
                        return;
                    }
                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_DOWNLOAD"));

                    // Reconnected to server. Now download the replay, named
                    // by the checksum sent in the packet.
                    String checksum = ppGame.getPacketData();
                    
                    // The replay file is named by the checksum, and the download service checks
                    // the file's hash against it.
                    GameDataDownloadService service = new GameDataDownloadService(
                            checksum,
                            pathTemp -> {
                                // Get the full data of the game from the replay.
                                List<String> data;
                                try {
                                    // The whole replay is read into memory; an I/O failure only
                                    // shows an alert and leaves the game tab as it is.
                                    data = Files.readAllLines(pathTemp);
                                } catch (IOException ex) {
                                    new Alert(Alert.AlertType.ERROR,
                                            LanguageParser.getString("UI_ALERT_RECONNECT_DOWNLOAD") + "\n" +
                                            ex.getMessage(),
                                            new ButtonType[0]).showAndWait();
                                    return;
                                }

                                // Prepare the game tab for this game.
                                Game.getCurrentGame().setGameState(GameState.GAME_SETUP);
                                // The state is set to GAME_SETUP before the tab is initialised.
                                UI.getTabGame().initNewGame();

                                // The first line is the header; its eighth field holds
                                // the game start timestamp, if present.
                                String[] headerArgs = data.removeFirst().split("\\|", -1);
                                // The header is split with a limit of -1 so that trailing empty
                                // fields still count. Eight or more fields give the start
                                // timestamp from index 7; fewer give 0.
                                long timestampGameStart = headerArgs.length > 7 ? Long.parseLong(headerArgs[7]) : 0;
                                // Play the rest of the replay data through a fake receiver
                                // that uses the already connected socket.
                                FakeGameReceiver fakeReceiverGame = new FakeGameReceiver(data, timestampGameStart, socketReceiverGame, portOffset);
                                // The receiver is started and attached to the game before
                                // initStartActions, which replays the remaining lines.
                                Player.getNetworkFrame().startGameReceiver(fakeReceiverGame);
                                Game.getCurrentGame().setFakeReceiver(fakeReceiverGame);

                                UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_RECONNECT_FASTFORWARD"));
                                // The field stays covered while the replay is played back at a
                                // multiplier of 0.01.
                                UI.getTabGame().getFieldSceneOverlay().showBlackScreen(true);
                                Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01);
                                Game.getCurrentGame().initStartActions();
                            }
                    );
                    // The download service calls this failure callback on its worker thread, so
                    // the alert goes through FX.run rather than being shown directly.
                    service.setOnDownloadFailed(() -> FX.run(() -> new Alert(Alert.AlertType.ERROR,
                            LanguageParser.getString("UI_ALERT_RECONNECT_DOWNLOAD"),
                            new ButtonType[0]).showAndWait()));
                    service.start();
                });
            // Assigning the thread here is what blocks later start() calls.
            thread = new Thread(connectionGame);
            thread.start();
    }
}
