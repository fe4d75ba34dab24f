package open.batoru.networking;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.rooms.Room;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.networking.connection.GameSendPlayerConnectAttempt;
import open.batoru.networking.connection.RoomGameSendDeckAttempt;
import open.batoru.networking.connection.RoomGuestGameAcceptAttempt;
import open.batoru.networking.connection.RoomQueryAttempt;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.connection.TemporaryPacketRedirect;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UserAttentionNotifier;
import open.batoru.ui.rooms.LiveGameEntry;
import open.batoru.ui.rooms.OpenRoomEntry;
import open.batoru.ui.rooms.RoomListEntry;

/**
 * Rooms tab network packet receiver.
 */
public class RoomsReceiver extends NetworkReceiver {

    /**
     * Packet data tokens mapped to their data parse processors.
     */
    private final Map<String, RoomPacketProcessor> tokenProcessors = new HashMap<>();

    /**
     * Query attempt object.
     */
    private RoomQueryAttempt query;

    /**
     * Cached chunked room query data.
     */
    private StringBuilder cacheChunkData;

    /**
     * Current chunk ID.
     */
    private int currentChunkId;

    /**
     * Record ID of last update.
     */
    private long lastUpdate;

    /**
     * Flag used to indicate if live game entries should be sorted.
     */
    private boolean shouldSortLiveGames;

    /**
     * Construct the rooms receiver.
     *
     * @param socket The socket to use to send data packets.
     */
    public RoomsReceiver(DatagramSocket socket) {
        super(socket, NetConst.SV_PORT_ROOMS_SEND);
        initTokenProcessors();
    }

    @Override
    public void start() {
        super.start();
        // Any previous query is stopped first, so only one query polls the server.
        stopQuery();

        // The tab stays locked until a terminator record or the empty-list check in the pre-send
        // hook unlocks it.
        UI.getTabRooms().setLocked(true);

        // Send query attempt
        try {
            query = new RoomQueryAttempt(getSocket(), lastUpdate);
            query.setOnRequestPreSend(() -> {

                // The tab is unlocked here only when no chunk transfer is pending and both lists
                // are still empty. Otherwise the unlock is left to the terminator record of a
                // response.
                if (cacheChunkData == null
                        && UI.getTabRooms().getRoomListLive().isLocked()
                        && UI.getTabRooms().getRoomListLive().getTotalEntries() == 0
                        && UI.getTabRooms().getRoomListOpen().getTotalEntries() == 0) {
                    Platform.runLater(() -> UI.getTabRooms().setLocked(false));
                }

                // Update room ID that will be flagged as spectated
                query.updateData(lastUpdate, Game.getCurrentGame() != null
                        && Game.getCurrentGame().getFakeReceiver() instanceof SpecFakeGameReceiver
                                ? Game.getCurrentGame().getRoom().getRoomId() : 0);
            });
            query.send();
        } catch (UnknownHostException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Stop room query receiving updates for entries.
     */
    public void stopQuery() {
        // Marking the query satisfied stops its repeats before the reference is dropped.
        if (query != null) {
            query.setReceivedPacketAsSatisfying();
            query = null;
        }
    }

    @Override
    public void end() {
        // The query is stopped before the base receiver ends.
        stopQuery();
        super.end();
    }

    /**
     * Update the record ID of the last room update.
     *
     * @param recordId Record ID to use.
     */
    private void updateLastRecordId(int recordId) {
        // The int record ID is widened to the long field.
        lastUpdate = recordId;
    }

    /**
     * Initialize room packet token processors by mapping them in the tokenProcessors object.
     */
    private void initTokenProcessors() {
        tokenProcessors.put("QX", (RoomPacketProcessor)this::onProcessRoomQueryResponse);
        tokenProcessors.put("RS", (RoomPacketProcessor)this::onProcessRoomGameStart);
        tokenProcessors.put("0X", (RoomPacketProcessor)this::onProcessHeartbeat);
    }

    /**
     * Tries to process a room packet.
     *
     * @param pp The packet parser to process.
     */
    @Override
    protected void processPacket(PacketParser pp) {
        // Packets with no data arguments are ignored.
        if (pp.getDataArgsNum() < 1) return;

        // Unknown tokens are dropped, and the processor's result is not used here.
        RoomPacketProcessor processor = tokenProcessors.get(pp.getPacketDataToken());
        if (processor != null) processor.process(pp);
    }

    /**
     * Responsible for short room query information entry updates.
     *
     * @param pp The Parsed Packet data.
     *
     * @return Always true for this data.
     */
    private boolean onProcessRoomQueryResponse(PacketParser pp) {
        return parseRoomQueryData(pp.getPacketData());
    }

    /**
     * Parses room query data and updates the game room list.
     *
     * @param data Data to parse.
     *
     * @return true to indicate a successful parse.
     */
    public boolean parseRoomQueryData(String data) {
        // The -1 limit keeps trailing empty fields, so records whose last field is blank still
        // have the field count the parser steps over.
        String[] splitData = data.split("\\|", -1);
        // A first field of "~<n>" or "~F" marks one piece of a chunked response, and everything
        // after the first "|" is that piece's payload. Any other first field means the data is a
        // plain record stream.
        if (splitData[0].startsWith("~")) {
            String chunkToken = splitData[0].substring(1);
            String chunkData = data.substring(data.indexOf("|") + 1);

            if (chunkToken.equals("F")) { // Finish chunk. Parse cached chunk data.
                // A finish marker with no cached chunks is ignored.
                if (cacheChunkData != null) {
                    // The counter is reset before the assembled data is parsed, so a later chunked
                    // response starts again at chunk 1.
                    currentChunkId = 0;
                    cacheChunkData.append(chunkData);
                    // The joined chunks are parsed as one plain record stream. The recursion runs
                    // at most once more unless the assembled text itself starts with "~".
                    parseRoomQueryData(cacheChunkData.toString());
                    // The cache is cleared only after parsing, because the pre-send check treats a
                    // non-null cache as a transfer in progress.
                    cacheChunkData = null;
                    query.setReceiveRequestPeriod(NetConst.REQUEST_ROOM_PERIOD); // Return to 2 second updates
                }
            } else { // Cache room query chunk
                Platform.runLater(() -> UI.getTabRooms().setLocked(true));

                int chunkId = Integer.parseInt(chunkToken);
                // Only the next expected chunk is accepted, so duplicate or out-of-order chunks
                // are dropped. Chunk 1 must arrive first, because only it creates the cache.
                if (chunkId == currentChunkId + 1) {
                    currentChunkId++;
                    if (currentChunkId == 1) {
                        cacheChunkData = new StringBuilder();
                    }
                    cacheChunkData.append(chunkData);
                    // While chunking, lastUpdate holds the count of chunks received, since the
                    // pre-send hook passes lastUpdate to every query. The terminator record of the
                    // assembled data later replaces it with a real record ID.
                    updateLastRecordId(currentChunkId);
                }
                // The period is shortened even for a dropped chunk, so missing chunks are polled
                // for quickly.
                query.setReceiveRequestPeriod(NetConst.REQUEST_ROOM_PERIOD_FAST); // Chunk query receive packets should be processed ASAP
            }
        } else {
            int i = 0;
            // Each record is a type token followed by a fixed number of fields, and i jumps past
            // the whole record. For example, "A|12|40" is an "A" record (i += 2) followed by the
            // record ID 40.
            while (i < splitData.length) {
                switch (splitData[i]) {
                    // Alters open room details.
                    case "C":
                        // Layout is
                        // C|roomId|host|description|flags|format|startingPlayer|timeLimitMode|minutes,
                        // which is 9 fields with the token. Values are parsed on the receiving
                        // thread and applied on the FX thread.
                        final int roomId = Integer.parseInt(splitData[i + 1]);
                        final String usernameHost = UsernameData.updateAndGet(splitData[i + 2], true);
                        final String description = splitData[i + 3];
                        final int roomFlags = Integer.parseInt(splitData[i + 4]);
                        final CardConst.PlayFormat playFormat = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(splitData[i + 5]));
                        final Room.StartingPlayer startingPlayer = Room.StartingPlayer.getStartingPlayerById(Integer.parseInt(splitData[i + 6]));
                        final Room.TimeLimit timeLimitMode = Room.TimeLimit.getTimeLimitById(Integer.parseInt(splitData[i + 7]));
                        final int timeLimitMinutes = Integer.parseInt(splitData[i + 8]);
                        Platform.runLater(() -> {
                            // An open entry that already exists is only shown again; its details
                            // are not refreshed from this record.
                            if (!UI.getTabRooms().getRoomListOpen().containsEntry(roomId)) {
                                // A room that reappears as open leaves the live list first, so it
                                // is never listed in both.
                                UI.getTabRooms().getRoomListLive().removeEntry(roomId); // Remove previous entry if it exists in live tab
                                Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(roomId, roomFlags,
                                        playFormat, startingPlayer, timeLimitMode, timeLimitMinutes, usernameHost);
                                OpenRoomEntry entry = new OpenRoomEntry(room, description);
                                UI.getTabRooms().getRoomListOpen().addEntry(entry);

                                // The user is alerted only when the first open room appears, and
                                // only when no game runs or the current game has a fake receiver.
                                if (UI.getTabRooms().getRoomListOpen().getTotalEntries() == 1
                                        && (Game.getCurrentGame() == null || Game.getCurrentGame().getFakeReceiver() != null)) {
                                    UserAttentionNotifier.notifyUser(true, false, usernameHost, UI.getTabRooms());
                                }
                            } else {
                                UI.getTabRooms().getRoomListOpen().getEntry(roomId).show();
                            }
                        });
                        i += 9;
                        break;
                    // Alters live game details.
                    case "S":
                        // Layout is
                        // S|roomId|gameId|host|guest|flags|format|startingPlayer|timeLimitMode|minutes,
                        // which is 10 fields with the token.
                        final int roomId1 = Integer.parseInt(splitData[i + 1]);
                        final int gameId = Integer.parseInt(splitData[i + 2]);
                        final String usernameHost1 = UsernameData.updateAndGet(splitData[i + 3], true);
                        final String usernameGuest = UsernameData.updateAndGet(splitData[i + 4], true);
                        final int roomFlags1 = Integer.parseInt(splitData[i + 5]);
                        final CardConst.PlayFormat playFormat1 = CardConst.PlayFormat.getPlayFormatById(Integer.parseInt(splitData[i + 6]));
                        final Room.StartingPlayer startingPlayer1 = Room.StartingPlayer.getStartingPlayerById(Integer.parseInt(splitData[i + 7]));
                        final Room.TimeLimit timeLimitMode1 = Room.TimeLimit.getTimeLimitById(Integer.parseInt(splitData[i + 8]));
                        final int timeLimitMinutes1 = Integer.parseInt(splitData[i + 9]);
                        Platform.runLater(() -> {
                            if (!UI.getTabRooms().getRoomListLive().containsEntry(roomId1)) {
                                UI.getTabRooms().getRoomListOpen().removeEntry(roomId1); // Remove previous entry if it exists in open tab
                                Room room = UI.getTabRooms().getRoomCoordinator().getRoomOrDefault(roomId1, roomFlags1, playFormat1,
                                        startingPlayer1, timeLimitMode1, timeLimitMinutes1, usernameHost1);
                                room.setGameId(gameId);
                                room.getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(usernameGuest);
                                LiveGameEntry entry = new LiveGameEntry(room);
                                UI.getTabRooms().getRoomListLive().addEntry(entry);

                                // If current room is joined, auto select current live game entry
                                if (Player.getCurrentRoom() != null
                                        && Player.getCurrentRoom().getRoomId() == roomId1
                                        && (Player.getUsername().equals(usernameHost1) || Player.getUsername().equals(usernameGuest))) {

                                    entry.select();
                                }
                                
                                // If spectators are allowed for this game (and another room's aren't), sort live games
                                if (room.areSpectatorsAllowed() && !shouldSortLiveGames
                                        && UI.getTabRooms().getRoomCoordinator().checkIfRoomExists((otherRoom) -> !otherRoom.areSpectatorsAllowed())) {
                                    shouldSortLiveGames = true;
                                }
                            }
                        });
                        i += 10;
                        break;
                    // Removes closed room.
                    case "A":
                        // Removal clears both lists and the coordinator, whichever list held the
                        // room.
                        final int roomId2 = Integer.parseInt(splitData[i + 1]);
                        Platform.runLater(() -> {
                            UI.getTabRooms().getRoomListLive().removeEntry(roomId2);
                            UI.getTabRooms().getRoomListOpen().removeEntry(roomId2);
                            UI.getTabRooms().getRoomCoordinator().removeRoom(roomId2);
                        });
                        i += 2;
                        break;
                    // Hides open room entry.
                    case "H":
                        final int roomId3 = Integer.parseInt(splitData[i + 1]);
                        Platform.runLater(() -> {
                            // A hidden entry stays in the open list and is shown again by a later
                            // "C" record for the same room.
                            RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(roomId3);
                            if (entry != null) entry.hide();
                        });
                        i += 2;
                        break;
                    // Alters a live game turn count data.
                    case "T":
                        final int roomId4 = Integer.parseInt(splitData[i + 1]);
                        final int turnCount = Integer.parseInt(splitData[i + 2]);
                        final int roleIdTurnPlayer = Integer.parseInt(splitData[i + 3]);
                        Platform.runLater(() -> {
                            // Turn, spectator, life cloth and image updates are dropped for rooms
                            // the coordinator does not hold.
                            Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId4);
                            if (room != null) {
                                room.getTurnCountProperty().set(turnCount);
                                room.getTurnPlayerRoleIdProperty().set(roleIdTurnPlayer);
                            }
                        });
                        i += 4;
                        break;
                    // Alters a room spectator count data.
                    case "P":
                        final int roomId5 = Integer.parseInt(splitData[i + 1]);
                        final int spectatorCount = Integer.parseInt(splitData[i + 2]);
                        Platform.runLater(() -> {
                            Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId5);
                            if (room != null) {
                                room.getSpectatorCountProperty().set(spectatorCount);
                            }
                        });
                        // This flag is set on the receiving thread for every spectator count
                        // record, even when the room is unknown.
                        shouldSortLiveGames = true;
                        i += 3;
                        break;
                    // Alters a room player's life cloth count data.
                    case "E":
                        final int roomId6 = Integer.parseInt(splitData[i + 1]);
                        final Game.GamePlayerRole rolePlayer1 = Game.GamePlayerRole.getRoleById(Integer.parseInt(splitData[i + 2]));
                        final int lifeClothCount = Integer.parseInt(splitData[i + 3]);
                        Platform.runLater(() -> {
                            Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId6);
                            if (room != null) {
                                room.getPlayerData(rolePlayer1).getLifeClothCountProperty().set(lifeClothCount);
                            }
                        });
                        i += 4;
                        break;
                    // Changes LRIG fields display images shown to spectators
                    case "RL":
                    // These three tokens share one layout and differ only in which LRIG image
                    // property is set. The token is kept in ref so the FX task can choose the
                    // property.
                    case "R":
                    case "RR":
                        final int roomId7 = Integer.parseInt(splitData[i + 1]);
                        final Game.GamePlayerRole rolePlayer2 = Game.GamePlayerRole.getRoleById(Integer.parseInt(splitData[i + 2]));
                        final String imageSet = CardDataImageSet.decompressImageSetData(splitData[i + 3]);
                        final String ref = splitData[i];
                        Platform.runLater(() -> {
                            Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId7);
                            if (room != null) {
                                switch (ref) {
                                    case "RL":
                                        room.getPlayerData(rolePlayer2).getLRIGAssistLeftImageProperty().set(imageSet);
                                        break;
                                    case "R":
                                        room.getPlayerData(rolePlayer2).getLRIGCenterImageProperty().set(imageSet);
                                        break;
                                    case "RR":
                                        room.getPlayerData(rolePlayer2).getLRIGAssistRightImageProperty().set(imageSet);
                                        break;
                                }
                            }
                        });
                        i += 4;
                        break;
                    // Changes key fields display images shown to spectators
                    case "K":
                        final int roomId8 = Integer.parseInt(splitData[i + 1]);
                        final Game.GamePlayerRole rolePlayer3 = Game.GamePlayerRole.getRoleById(Integer.parseInt(splitData[i + 2]));
                        final String imageSets = CardDataImageSet.decompressImageSetData(splitData[i + 3]);
                        Platform.runLater(() -> {
                            Room room = UI.getTabRooms().getRoomCoordinator().getRoom(roomId8);
                            if (room != null) {
                                room.getPlayerData(rolePlayer3).getKeysImagesProperty().set(imageSets);
                            }
                        });
                        i += 4;
                        break;
                    // Adds player to the open room controls list
                    case "GJ":
                        // Join and leave records act only when they name the room the player is
                        // currently in.
                        final int roomId9 = Integer.parseInt(splitData[i + 1]);
                        final String username = UsernameData.updateAndGet(splitData[i + 2], true);
                        Platform.runLater(() -> {
                            if (Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId9) {
                                UI.getTabRooms().getControls().getControlsOpen().addPlayer(username);
                            }
                        });
                        i += 3;
                        break;
                    // Removes player from the open room controls list
                    case "GL":
                        final int roomId10 = Integer.parseInt(splitData[i + 1]);
                        // Unlike "GJ", this name is used as received, without passing through
                        // UsernameData.
                        final String username1 = splitData[i + 2];
                        Platform.runLater(() -> {
                            if (Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId10) {
                                UI.getTabRooms().getControls().getControlsOpen().removePlayer(username1);
                            }
                        });
                        i += 3;
                        break;
                    // Kicks current player in room
                    case "GK":
                        final int roomId11 = Integer.parseInt(splitData[i + 1]);
                        Platform.runLater(() -> {
                            if (Player.getCurrentRoom() != null && Player.getCurrentRoom().getRoomId() == roomId11) {
                                RoomListEntry roomEntry = UI.getTabRooms().getRoomListOpen().getEntry(roomId11);
                                // Host has kicked user from room, leave room and notify user
                                if (roomEntry instanceof OpenRoomEntry) {
                                    ((OpenRoomEntry)roomEntry).leaveRoom();
                                    if (Game.getCurrentGame() == null || Game.getCurrentGame().getFakeReceiver() != null) {
                                        UserAttentionNotifier.notifyUser(true, UI.getTabRooms());
                                    }
                                }
                            }
                        });
                        i += 2;
                        break;
                    // Query response terminator holding the last record ID, reactivates other controls
                    default:
                        // The int record ID is compared with the long lastUpdate and widened when
                        // stored.
                        int recordId = Integer.parseInt(splitData[i]);
                        if (recordId != lastUpdate) {
                            updateLastRecordId(recordId);
                        }
                        // Platform.runLater runs tasks in submission order, so sorting and
                        // unlocking happen after every UI update queued earlier in this response.
                        Platform.runLater(() -> {
                            if (shouldSortLiveGames) {
                                UI.getTabRooms().sortLiveGames();
                                shouldSortLiveGames = false;
                            }
                            UI.getTabRooms().setLocked(false);
                        });
                        i++;
                }
            }
        }
        return true;
    }

    /**
     * Responsible for handling when the game starting process is issued from the server.
     *
     * @param pp The Parsed Packet data.
     *
     * @return The return value to indicate a parse result.
     */
    private boolean onProcessRoomGameStart(PacketParser pp) {
        Room currentRoom = Player.getCurrentRoom();
        // true is returned when the player is in no room, so the packet counts as handled.
        if (currentRoom == null) return true; // We are not in a room
        String usernameOP = pp.getDataArgument(0);

        RoomListEntry entry = UI.getTabRooms().getRoomListOpen().getEntry(currentRoom.getRoomId());
        // false is returned when the start request does not come from the host of the player's
        // open room entry.
        if (entry == null || !entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName().equals(usernameOP)) return false;
        Platform.runLater(() -> {
            UI.getTabGame().closeGame(false); // Close any previous game
            // This is queued again so startGame runs in a later pulse, after anything closeGame
            // itself queued with runLater.
            Platform.runLater(() -> startGame(usernameOP, entry));
        });
        return true;
    }

    /**
     * Prepares a new game and sends the game ready confirmation.
     *
     * @param usernameOP Opponent's username.
     * @param entry The current room entry.
     */
    private void startGame(String usernameOP, RoomListEntry entry) {
        Room currentRoom = Player.getCurrentRoom();
        if (currentRoom != null) {
            UI.getTabGame().prepareNewGame(Player.getUsername(), usernameOP);
            Deck selectedPlayDeck = Settings.INSTANCE.getCurrentPlayDeck();
            UI.getTabRooms().getControls().setDeckLoadButtonEnabled(true);

            sendGameReadyConfirmation(entry, currentRoom, selectedPlayDeck);
        }
    }

    /**
     * Sends the game confirmation process to the server.
     *
     * @param entry The current room entry.
     * @param currentRoom The current room instance.
     * @param selectedPlayDeck The selected play deck instance.
     */
    private void sendGameReadyConfirmation(RoomListEntry entry, Room currentRoom, Deck selectedPlayDeck) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_SERVER"));
        try {
            RoomGuestGameAcceptAttempt attempt = new RoomGuestGameAcceptAttempt(currentRoom.getRoomId());
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(attempt,
                            new RedirectedReceiver.RoomRedirectHandler(attempt, (pp) -> {
                // A null packet means the accept attempt failed, so the game view is closed.
                if (pp == null) {
                    UI.getTabGame().closeGame();
                    return;
                }

                // The entry is hidden while the deck is exchanged. Each failure path below shows
                // it again.
                entry.hide();
                sendDeckInformation(entry, selectedPlayDeck);
            }));
            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            UI.getTabGame().closeGame();
        }
    }

    /**
     * Sends deck or chunked deck information.
     * 
     * @param entry Room entry to readd if the confirmation failed.
     * @param selectedPlayDeck Selected play deck.
     */
    private void sendDeckInformation(RoomListEntry entry, Deck selectedPlayDeck) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_DECK"));
        try {
            RoomGameSendDeckAttempt attempt = new RoomGameSendDeckAttempt(selectedPlayDeck);
            Player.getNetworkFrame().getRoomsReceiver().setCustomPacketRedirect(attempt, (pp) -> {
                // Check if previous deck part was successfully received
                // If it was, then check if send next chunk, otherwise wait for opponent
                boolean isSuccessful = pp.getPacketData().equals("!1") // Single packet yes response.
                        || pp.getDataArgument(0).equals("!1") // Successful chunk packet response.
                        || !pp.isDataResponseCode(); // No chunks attempted.
                if (!isSuccessful) {
                    Platform.runLater(() -> {
                        new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_DECK")).showAndWait();
                        UI.getTabGame().closeGame();
                        entry.show();
                    });
                    return;
                }

                // When no chunk is left, the redirect is removed before the attempt is marked
                // satisfied, so later packets go to normal processing.
                if (!attempt.prepareNextChunk()) {
                    Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());
                    attempt.setReceivedPacketAsSatisfying();
                    waitOpponentDeckInformation(entry);
                }
            });
            // The redirect is removed on the calling thread, while the alert and cleanup run on
            // the FX thread.
            attempt.setOnConnectionTimedOut(() -> {
                Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());
                Platform.runLater(() -> {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT")).showAndWait();
                    UI.getTabGame().closeGame();
                    entry.show();
                });
            });
            attempt.send();
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            UI.getTabGame().closeGame();
            entry.show();
        }
    }

    /**
     * Waits for opponent deck information, in which begins basic connection to game server.
     *
     * @param entry Room entry to readd if the opponent deck information process failed.
     */
    private void waitOpponentDeckInformation(RoomListEntry entry) {
        UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_WAIT_OPPONENT"));
        TemporaryPacketRedirect tempRedirectDeckOP = new TemporaryPacketRedirect(Player.getNetworkFrame().getRoomsReceiver(),
                        "SET", (ppDeckOP, statusDeckOP) -> {
            // Both timeout and other failures close the game and restore the room entry.
            if (statusDeckOP != TemporaryPacketRedirect.RedirectResponseStatus.SUCCESS) {
                if (statusDeckOP == TemporaryPacketRedirect.RedirectResponseStatus.TIMEOUT) {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_OPPONENT")).showAndWait();
                } else {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_OPPONENT")).showAndWait();
                }
                UI.getTabGame().closeGame();
                entry.show();
                return;
            }

            // Ignore if a game is already running
            if (Game.getCurrentGame() != null) return;
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(LanguageParser.getString("UI_GAME_MESSAGE_CONNECT_SETUP"));
            int portOffset = Integer.parseInt(ppDeckOP.getDataArgument(0));
            int gameId = Integer.parseInt(ppDeckOP.getDataArgument(1));

            // Create a new game instance
            Game game = new Game(portOffset, gameId, Game.GamePlayerRole.GUEST, entry.getRoom());
            // The game must be current before connecting, because the connect callback reads
            // Game.getCurrentGame().
            Game.setCurrentGame(game);

            // Assign game ID label
            UI.setTabInfo(UI.getTabGame(), UI.getTabInfo(UI.getTabGame()) + " [#" + gameId + "]");
            // The opponent is taken to be the room's host, because this side always joins as
            // GUEST.
            connectToGame(game, entry.getRoom().getPlayerData(Game.GamePlayerRole.HOST).getPlayerName());
        });
        tempRedirectDeckOP.activate();
    }

    /**
     * Connect to game by sending connect player attempt. If successful,
     * data is setup and the game starts.
     *
     * @param game Game instance to connect to.
     * @param usernameOP The opponent username.
     */
    private void connectToGame(Game game, String usernameOP) {
        RunnableConnection connectionGame = new RunnableConnection(
                () -> new GameSendPlayerConnectAttempt(game.getGameServerPortOffset()),
                (socketReceiverGame, ppGame, statusGame) -> {

            if (statusGame != RunnableConnection.ResponseStatus.SUCCESS) {
                if (statusGame == RunnableConnection.ResponseStatus.TIMEOUT) {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT")).showAndWait();
                } else {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_START_GAME")).showAndWait();
                }
                UI.getTabGame().closeGame();
                return;
            }
            // Setup goes ahead only while the current game is still CONNECTING, so a second
            // success or a game closed in the meantime does nothing.
            if (Game.getCurrentGame().getGameState() != Game.GameState.CONNECTING) return;
            Game.getCurrentGame().setGameState(Game.GameState.GAME_SETUP);

            // Update room information
            UI.getTabRooms().getRoomListOpen().removeEntry(game.getRoom().getRoomId());

            game.getRoom().getPlayerData(Game.GamePlayerRole.HOST).setPlayerName(usernameOP);
            game.getRoom().getPlayerData(Game.GamePlayerRole.GUEST).setPlayerName(Player.getUsername());
            LiveGameEntry gameEntry = new LiveGameEntry(game.getRoom());
            UI.getTabRooms().getRoomListLive().addEntry(gameEntry);
            gameEntry.select();

            UI.getTabGame().initNewGame();
            // The game receiver reuses the socket on which the connect reply arrived.
            Player.getNetworkFrame().startGameReceiver(new GameReceiver(socketReceiverGame, game.getGameServerPortOffset()));
            Game.getCurrentGame().initStartActions();
        });
        // The connection runs on its own thread, so the caller returns at once.
        new Thread(connectionGame).start();
    }

    /**
     * Alters ping and online player count details from the heart beat connection of the server.
     *
     * @param pp The Parsed Packet data.
     *
     * @return Always true for this data.
     */
    private boolean onProcessHeartbeat(PacketParser pp) {
        // Ping is the local time minus the millisecond timestamp in argument 0. For example, 1000
        // echoed back at 1042 gives "~42ms".
        final long ping = System.currentTimeMillis() - Long.parseLong(pp.getDataArgument(0));
        final int onlinePlayersCount = Integer.parseInt(pp.getDataArgument(1));
        Platform.runLater(() -> {
            Main.updateWindowTitle("~" + ping + "ms");
            UI.getTabRooms().getControls().updateOnlinePlayersCount(onlinePlayersCount);
        });
        return true;
    }

    /**
     * Generic room packet processor, mostly for token data parse processors.
     */
    @FunctionalInterface
    public interface RoomPacketProcessor {

        /**
         * Process the packet typically based on its token.
         *
         * @param packet The packet data to process.
         *
         * @return true if data processing is complete and shouldn't be processed elsewhere, false otherwise.
         */
        boolean process(PacketParser packet);
    }
}
