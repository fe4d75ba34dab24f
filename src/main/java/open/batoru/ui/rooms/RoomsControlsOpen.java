package open.batoru.ui.rooms;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;

import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.networking.GameReceiver;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.networking.connection.RoomAbandonAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGameStartAttempt;
import open.batoru.networking.connection.RoomGuestKickAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.TemporaryPacketRedirect;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThinkingText;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.UtilDispose;
import open.batoru.ui.deck.DeckCompatibilityService;

/**
 * Area of the user interface where selected room controls are
 * shown while waiting for opponent. The controls include
 * the abandon button and the list of connected users to room.
 */
public class RoomsControlsOpen extends VBox {
    /**
     * Container for the player entries connected to the room.
     */
    private final VBox listPlayers;

    /**
     * The button to abandon the selected user room.
     */
    private final Button buttonAbandon;

    /**
     * Reusable text to show
     * that the room is waiting
     * for a player to connect.
     */
    private final ThinkingText textWaiting;

    /**
     * Creates the controls for an already hosted room.
     */
    public RoomsControlsOpen() {
        super();
        listPlayers = new VBox();

        setSpacing(10);

        buttonAbandon = new Button(LanguageParser.getString("UI_ROOM_ABANDON_BUTTON"));
        buttonAbandon.setPrefHeight(25);
        // The button always spans the full width of this panel.
        buttonAbandon.prefWidthProperty().bind(widthProperty());
        buttonAbandon.setOnAction(e -> onActionRoomAbandon());

        // While in open room, show a list with connected players.
        listPlayers.setPadding(new Insets(5));
        listPlayers.setAlignment(Pos.CENTER_LEFT);
        listPlayers.setSpacing(5);

        ScrollPane scrollPlayers = new ScrollPane(listPlayers);
        // Players entries should be displayed vertically,
        // so fit to scroll pane width.
        scrollPlayers.setFitToWidth(true);
        // The minimum height keeps the list area visible even when it holds only the waiting text.
        scrollPlayers.setMinHeight(145);
        scrollPlayers.getStyleClass().add("ui_rooms_panel");

        // Open rooms are shown together with a message 'waiting for players join'.
        textWaiting = new ThinkingText(LanguageParser.getString("UI_ROOM_WAIT_PLAYERS"));
        textWaiting.setFont(
            Font.font(
                LanguageParser.getString("UI_FONT"),
                FontPosture.ITALIC,
                12
            )
        );

        // The list starts with the waiting text, and it is put back whenever the list empties. The
        // list therefore always has at least one child.
        listPlayers.getChildren().add(textWaiting);

        UtilDispose.PERM.attachChildDisposeListener(listPlayers);

        getChildren().addAll(
            buttonAbandon,
            scrollPlayers
        );
    }

    /**
     * Adds a new player entry to the players list for a connected user to
     * created/open room.
     *
     * @param username Username of the connected player to room.
     */
    public void addPlayer(String username) {
        // First try to check if container aready has the player.
        if (listPlayers.getChildren().stream().anyMatch(node -> {
            return (node instanceof OpenRoomPlayerEntry entry) && entry.getUsername().equals(username);
        })) {
            return;
        }

        // With exactly one child, the waiting text is stopped and removed before the first entry
        // goes in. If that single child is a player entry, remove() finds nothing and the list is
        // left unchanged.
        if (listPlayers.getChildren().size() == 1) {
            stopTextAnimation();
            listPlayers.getChildren().remove(textWaiting);
        }

        listPlayers.getChildren().add(new OpenRoomPlayerEntry(this, username));
        UserAttentionNotifier.notifyUser(true, username, UI.getTabRooms());
    }

    /**
     * Removes entry of the disconnected player from the player list.
     *
     * @param username Username of the disconnected player to room.
     */
    public void removePlayer(String username) {
        // removeIf returns true only when an entry was actually removed. The waiting text comes
        // back only when the last entry goes, so unknown names leave the list unchanged.
        if (listPlayers.getChildren().removeIf(node -> {
            return (node instanceof OpenRoomPlayerEntry entry) && entry.getUsername().equals(username);
        })) {

            if (listPlayers.getChildren().isEmpty()) {
                listPlayers.getChildren().add(textWaiting);
                startTextAnimation();
            }
        }
    }

    /**
     * Empties the player list and shows the waiting message again.
     */
    public void clearPlayers() {
        // Unlike removePlayer, this does not restart the waiting animation. Callers must call
        // startTextAnimation if they want it playing.
        listPlayers.getChildren().clear();
        listPlayers.getChildren().add(textWaiting);
    }

    /**
     * Stop waiting message animation.
     */
    public void stopTextAnimation() {
        textWaiting.stopAnimation();
    }

    /**
     * Play the waiting for players to join message
     * animation.
     */
    public void startTextAnimation() {
        textWaiting.playAnimation();
    }

    /**
     * Abandons the current room. Does nothing when no room is set. The button stays disabled while
     * the request is pending, so a second click cannot send a second abandon request.
     */
    private void onActionRoomAbandon() {
        if (Player.getCurrentRoom() == null) {
            return;
        }

        buttonAbandon.setDisable(true);

        try {
            RoomAbandonAttempt attempt = new RoomAbandonAttempt();

            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(
                attempt,
                new RedirectedReceiver.RoomRedirectHandler(attempt, pp -> {
                    // A null packet means the request got no valid answer. The room stays as it is
                    // and only the button is enabled again.
                    if (pp == null) {
                        buttonAbandon.setDisable(false);
                        return;
                    }

                    Room currentRoom = Player.getCurrentRoom();

                    if (currentRoom == null) {
                        // The room is already gone, nothing left to clean up here.
                        return;
                    }

                    // Remove room from room list.
                    UI.getTabRooms().getRoomListOpen().removeEntry(currentRoom.getRoomId());

                    // Remove room from room coordinator.
                    UI.getTabRooms().getRoomCoordinator().removeRoom(
                        currentRoom.getRoomId()
                    );

                    Player.setCurrentRoom(null);

                    // View back default vertical room controls.
                    stopTextAnimation();
                    UI.getTabRooms().getControls().toggleRoomControls(false);

                    buttonAbandon.setDisable(false);
                })
            );

            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            buttonAbandon.setDisable(false);
        }
    }

    /**
     * Handles the kick user from room action when the host of the room does it.
     * If the request cannot be sent or gets no response, the removed guest
     * is added back to the user interface.
     *
     * @param usernameGuest The username of the guest.
     */
    public void onActionRoomGuestKick(String usernameGuest) {
        // The entry is removed before the request is sent. It is added back if the send fails or
        // gets no answer. Re-adding cannot duplicate it, because addPlayer skips names already
        // listed.
        removePlayer(usernameGuest);

        try {
            RoomGuestKickAttempt attempt = new RoomGuestKickAttempt(usernameGuest);
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(
                attempt,
                new RedirectedReceiver.RoomRedirectHandler(attempt, pp -> {
                    if (pp == null) {
                        addPlayer(usernameGuest);
                    }
                })
            );

            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            addPlayer(usernameGuest);
        }
    }

    /**
     * Action to start a game with the selected guest in the room.
     * The method first checks the loaded user deck on a state that
     * can be legal in the selected room.
     *
     * @param usernameOP the name of the opponent player
     */
    public void onActionRoomGameStart(String usernameOP) {
        Room room = Player.getCurrentRoom();

        if (room == null) {
            return;
        }

        // The deck is reloaded from the play source so the compatibility check runs on the deck as
        // it is now. It does not use an older copy held in memory.
        Settings.INSTANCE.reloadDeck(Settings.DeckSource.PLAY);
        DeckCompatibilityService service = new DeckCompatibilityService();

        Optional<String> message = service.getCompatibilityMessage(
            Settings.INSTANCE.getCurrentPlayDeck(),
            room.areUnreleasedCardsAllowed(),
            room.areRestrictedCardsAllowed(),
            room.getPlayFormat()
        );

        // showAndWait blocks until the warning is closed. The start is then dropped, with no
        // network request sent.
        if (message.isPresent()) {
            new Alert(Alert.AlertType.WARNING, message.get(), new ButtonType[]{}).showAndWait();
            return;
        }

        UI.getTabGame().closeGame(false);
        // startGame runs on a later JavaFX pulse, after closeGame(false) has returned.
        Platform.runLater(() -> startGame(usernameOP));
    }

    private void startGame(String usernameOP) {
        // The deck is read once, here, and passed down every stage. Later stages therefore send
        // the deck that was checked, even if the settings change meanwhile.
        Deck selectedPlayDeck = Settings.INSTANCE.getCurrentPlayDeck();

        // The abandon button and the player list stay disabled for the whole start sequence. Every
        // failure path re-enables them through failStartGame or setListControlsEnabled.
        setListControlsEnabled(false);

        try {
            RoomGameStartAttempt attempt = new RoomGameStartAttempt(usernameOP);
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(
                attempt,
                new RedirectedReceiver.RoomRedirectHandler(attempt, pp -> {
                    if (pp == null) {
                        setListControlsEnabled(true);
                        return;
                    }

                    UI.getTabGame().prepareNewGame(
                            Player.getUsername(),
                            usernameOP
                    );

                    // Wait until the opponent confirms being ready for the game.
                    waitOpponentGameReadyConfirmation(selectedPlayDeck, usernameOP);
                })
            );

            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            setListControlsEnabled(true);
        }
    }

    private void waitOpponentGameReadyConfirmation(Deck selectedPlayDeck, String usernameOP) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));

        // Set up redirect of ready confirmation to move on to next stage of game start.
        TemporaryPacketRedirect redirectOP = new TemporaryPacketRedirect(
                Player.getNetworkFrame().getRoomsReceiver(),
                "GRS",
                (ppOP, statusOP) -> {
                    if (statusOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                        if (statusOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT"), new ButtonType[]{}).showAndWait();
                        } else {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT"), new ButtonType[]{}).showAndWait();
                        }

                        failStartGame();
                        return;
                    }

                    RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(Player.getCurrentRoom().getRoomId());
                    entry.hide();

                    sendDeckInformation(selectedPlayDeck, usernameOP);
                });

        redirectOP.activate();
    }

    /**
     * Sends the deck in chunks. One response is checked per chunk, and the next chunk is prepared
     * only after a successful answer.
     */
    private void sendDeckInformation(Deck selectedPlayDeck, String usernameOP) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_DECK"));

        try {
            RoomGameSendDeckAttempt attempt = new RoomGameSendDeckAttempt(selectedPlayDeck);
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(
                    attempt,
                    pp -> {
                        // A response counts as success if its data is "!1", or its first argument
                        // is "!1", or it is not a response code at all.
                        boolean isSuccessful = pp.getPacketData().equals("!1")
                                || pp.getDataArgument(0).equals("!1")
                                || !pp.isDataResponseCode();

                        if (!isSuccessful) {
                            // This handler is a plain redirect, not wrapped like the others. The
                            // alert and cleanup are therefore posted to the JavaFX thread.
                            Platform.runLater(() -> {
                                new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_DECK"), new ButtonType[]{}).showAndWait();
                                failStartGame();
                            });
                            return;
                        }

                        // Once every chunk of the deck was sent, wait for the opponent's deck.
                        if (!attempt.prepareNextChunk()) {
                            Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());
                            attempt.setReceivedPacketAsSatisfying();
                            waitOpponentDeckInformation(usernameOP);
                        }
                    }
            );

            attempt.setOnConnectionTimedOut(() -> {
                // The redirect is stopped first, so a late answer after the timeout reaches no
                // deck handler.
                Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());

                Platform.runLater(() -> {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT"), new ButtonType[]{}).showAndWait();
                    failStartGame();
                });
            });

            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            failStartGame();
        }
    }

    private void waitOpponentDeckInformation(String usernameOP) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));

        TemporaryPacketRedirect redirectDeckOP = new TemporaryPacketRedirect(
                Player.getNetworkFrame().getRoomsReceiver(),
                "SET",
                (ppDeckOP, statusDeckOP) -> {
                    if (statusDeckOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                        if (statusDeckOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT"), new ButtonType[]{}).showAndWait();
                        } else {
                            new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT"), new ButtonType[]{}).showAndWait();
                        }

                        failStartGame();
                        return;
                    }

                    // A game that already exists means this start has already gone through. A
                    // second matching packet is ignored rather than creating another game.
                    if (Game.getCurrentGame() != null) {
                        return; // Already in game!
                    }

                    UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_SETUP"));

                    // The response carries the game server port offset and the game id.
                    int portOffset = Integer.parseInt(ppDeckOP.getDataArgument(0));
                    int gameId = Integer.parseInt(ppDeckOP.getDataArgument(1));

                    Game game = new Game(portOffset, gameId, Game.GamePlayerRole.HOST, UI.getTabRooms().getRoomCoordinator().getRoom(
                            Player.getCurrentRoom().getRoomId()
                    ));
                    Game.setCurrentGame(game);

                    // The game id is appended to the game tab title. For example, a title "Game"
                    // with id 42 becomes "Game [#42]".
                    UI.setTabInfo(
                            UI.getTabGame(),
                            UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]"
                    );

                    connectToGame(game, usernameOP);
                });

        redirectDeckOP.activate();
    }

    /**
     * The connection blocks, so it runs on its own thread instead of the JavaFX thread.
     */
    private void connectToGame(Game game, String usernameOP) {
        // Establish the actual game connection in its own
        // thread and, once connected, proceed to game start.
        RunnableConnection connectionGame = new RunnableConnection(
            () -> new GameSendPlayerConnectAttempt(game.getGameServerPortOffset()),
            (socketReceiverGame, ppGame, statusGame) -> {
                if (statusGame != RunnableConnection.ResponseStatus.SUCCESS) {
                    if (statusGame == RunnableConnection.ResponseStatus.TIMEOUT) {
                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY"), new ButtonType[]{}).showAndWait();
                    } else {
                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_START_GAME"), new ButtonType[]{}).showAndWait();
                    }

                    failStartGame();
                    return;
                }

                // Only a game still in CONNECTING moves on to setup. Any other state leaves the
                // game as it is.
                if (Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING) {
                    return;
                }

                // Connected to the game server, the game can start.
                Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);

                // The room turned into a running game, so it is no longer listed as open.
                UI.getTabRooms().getRoomListOpen().removeEntry(Player.getCurrentRoom().getRoomId());

                // The game creator is the host, the opponent the guest.
                game.getRoom().getPlayerData(Game.GamePlayerRole.HOST).setPlayerName(Player.getUsername());
                game.getRoom().getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(usernameOP);

                LiveGameEntry gameEntry = new LiveGameEntry(game.getRoom());
                UI.getTabRooms().getRoomListLive().addEntry(gameEntry);
                gameEntry.select();

                // Prepares game for display and network messages parsing.
                UI.getTabGame().initNewGame();

                // Networking messages should be handled once the game
                // information is initialized and ready.
                Player.getNetworkFrame().startGameReceiver(
                        new GameReceiver(
                                socketReceiverGame,
                                game.getGameServerPortOffset()
                        )
                );

                // Start actions run last, after the receiver is listening and the game view is
                // initialized.
                Game.getCurrentGame().initStartActions();
            }
        );

        new Thread(connectionGame).start();
    }

    /**
     * Closes the current game and enables
     * the room list controls again.
     */
    private void failStartGame() {
        // Every failed stage of the start sequence ends here, so the room controls always become
        // usable again.
        UI.getTabGame().closeGame();
        setListControlsEnabled(true);
    }

    /**
     * Toggles networking actions on player interface.
     *
     * @param isEnabled whether the abandon button and player list are usable
     */
    public void setListControlsEnabled(boolean isEnabled) {
        // Should be disable the options regarding the locked room.
        buttonAbandon.setDisable(!isEnabled);

        // Disabling the container also disables every player entry inside it.
        listPlayers.setDisable(!isEnabled);
    }
}
