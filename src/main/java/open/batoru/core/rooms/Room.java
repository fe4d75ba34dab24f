/*
 * Holds the fixed settings of one match room and the live counters that can be observed. Settings
 * are set once in the constructor, with feature toggles packed into one int of RoomFlag bits; only
 * the game id can change later. The turn, turn player and spectator counters are JavaFX properties
 * returned as the same objects, so callers update and bind them directly. Host and guest
 * RoomPlayerData entries are created up front and picked by role id.
 */
package open.batoru.core.rooms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleIntegerProperty;

import open.batoru.core.Game;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class Room {
    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one roomFlags int; for
     * example 5 allows spectators and restricted cards but not unreleased cards.
     */
    public static class RoomFlag {
        public static final int ALLOW_SPECTATORS = 1;
        public static final int ALLOW_CARDS_UNRELEASED = 2;
        public static final int ALLOW_CARDS_RESTRICTED = 4;
    }

    public enum TimeLimit {
        UNLIMITED("UI_ROOM_TIME_LIMIT_UNLIMITED", 0, 0),
        PER_TURN("UI_ROOM_TIME_LIMIT_PER_TURN", 2, 10),
        PER_GAME("UI_ROOM_TIME_LIMIT_PER_GAME", 15, 30),
        TOURNAMENT("UI_ROOM_TIME_LIMIT_TOURNAMENT", 30, 40);

        public final String label;
        public final int minTimer;
        public final int maxTimer;

        /**
         * This is built after every constant has run its constructor, so the keys are the resolved
         * label strings, not the UI_ROOM keys. Two constants resolving to the same text would make
         * toMap throw while the enum loads.
         */
        private static final Map<String, TimeLimit> labels = Arrays.stream(TimeLimit.values())
                .collect(Collectors.toMap(timeLimitMode -> timeLimitMode.label, Function.identity()));

        TimeLimit(String label, int minTimer, int maxTimer) {
            this.label = LanguageParser.getString(label);
            this.minTimer = minTimer;
            this.maxTimer = maxTimer;
        }

        /**
         * The id is the declaration position, so PER_GAME is 2. Reordering or inserting constants
         * changes the ids that getTimeLimitById turns back into constants.
         */
        public int getId() {
            return ordinal();
        }

        public static TimeLimit getTimeLimitById(int id) {
            // Any id outside 0 to 3 throws ArrayIndexOutOfBoundsException rather than returning
            // null.
            return values()[id];
        }

        public static TimeLimit getTimeLimitByLabel(String label) {
            // Returns null when the text matches no resolved label.
            return labels.get(label);
        }
    }

    public enum StartingPlayer {
        RANDOM("UI_ROOM_START_PLAYER_RANDOM"),
        HOST("UI_ROOM_START_PLAYER_HOST"),
        GUEST("UI_ROOM_START_PLAYER_GUEST");

        public final String label;

        StartingPlayer(String label) {
            this.label = LanguageParser.getString(label);
        }

        public int getId() {
            return ordinal();
        }

        public static StartingPlayer getStartingPlayerById(int id) {
            return values()[id];
        }
    }

    /* Room Information */
    // A room has one room ID, but two player identities (host & guest)
    private final int roomId;
    private int gameId;
    private final int roomFlags;
    private final CardConst.PlayFormat playFormat;
    private final StartingPlayer startingPlayer;
    private final TimeLimit timeLimitMode;
    private final int timeLimitMinutes;

    private final SimpleIntegerProperty countTurn = new SimpleIntegerProperty();
    /**
     * Starts at -1 until a turn player role id is written; countTurn and countSpec start at 0.
     */
    private final SimpleIntegerProperty roleIdTurnPlayer = new SimpleIntegerProperty(-1);
    private final SimpleIntegerProperty countSpec = new SimpleIntegerProperty();

    private final List<RoomPlayerData> playerData = new ArrayList<>();

    public Room(int roomId, int roomFlags, CardConst.PlayFormat playFormat, StartingPlayer startingPlayer, TimeLimit timeLimitMode, int timeLimitMinutes, String usernameHost) {
        this.roomId = roomId;
        this.roomFlags = roomFlags;
        this.playFormat = playFormat;
        this.startingPlayer = startingPlayer;
        this.timeLimitMode = timeLimitMode;
        this.timeLimitMinutes = timeLimitMinutes;

        // The host entry must be added first, because getPlayerData reads the list position by
        // role id and getFirst here names this entry.
        playerData.add(new RoomPlayerData()); // instantiate host
        playerData.getFirst().setPlayerName(usernameHost);

        playerData.add(new RoomPlayerData()); // instantiate guest
    }

    public int getRoomId() {
        return roomId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public int getRoomFlags() {
        return roomFlags;
    }

    public CardConst.PlayFormat getPlayFormat() {
        return playFormat;
    }

    public StartingPlayer getStartingPlayer() {
        return startingPlayer;
    }

    public TimeLimit getTimeLimitMode() {
        return timeLimitMode;
    }

    public int getTimeLimitMinutes() {
        return timeLimitMinutes;
    }

    public boolean areSpectatorsAllowed() {
        return (roomFlags & RoomFlag.ALLOW_SPECTATORS) != 0;
    }

    public boolean areUnreleasedCardsAllowed() {
        return (roomFlags & RoomFlag.ALLOW_CARDS_UNRELEASED) != 0;
    }

    public boolean areRestrictedCardsAllowed() {
        return (roomFlags & RoomFlag.ALLOW_CARDS_RESTRICTED) != 0;
    }

    // Return room count modifiables

    public SimpleIntegerProperty getTurnCountProperty() {
        return countTurn;
    }

    public SimpleIntegerProperty getTurnPlayerRoleIdProperty() {
        return roleIdTurnPlayer;
    }

    public SimpleIntegerProperty getSpectatorCountProperty() {
        return countSpec;
    }

    // Return information by role
    public RoomPlayerData getPlayerData(Game.GamePlayerRole rolePlayer) {
        // Index 0 is the host and 1 the guest, as added in the constructor; a role id outside that
        // range throws IndexOutOfBoundsException.
        return playerData.get(rolePlayer.getId());
    }
}
