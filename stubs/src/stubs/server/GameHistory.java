/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.core.Game.GamePlayerRole;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The games finished on the stand-in server, kept in memory only, oldest first. A game adds itself when it ends
 * ({@link #add}); the profile service and the list of recent games read them. The list is shared by every server
 * in the process, as the downloads table is. All methods are thread-safe.
 */
public final class GameHistory {

    /**
     * One finished game.
     * @param gameId - The game id
     * @param playFormatId - The room's play format id
     * @param hostUsername - The host's username
     * @param guestUsername - The guest's username
     * @param hostLRIG - The image set of the host's LRIG on top of the LRIG zone at the end
     * @param guestLRIG - The image set of the guest's LRIG on top of the LRIG zone at the end
     * @param winner - The winner, or null for a game without a result
     * @param turns - The number of turns played
     * @param endTime - The end time in epoch seconds
     */
    public record FinishedGame(int gameId, int playFormatId, String hostUsername, String guestUsername,
                               String hostLRIG, String guestLRIG, GamePlayerRole winner, int turns, long endTime) {

        /**
         * Returns the side a user played.
         * @param username - The username
         * @return HOST or GUEST, or null if the user didn't play this game
         */
        public GamePlayerRole roleOf(String username) {
            return hostUsername.equals(username) ? GamePlayerRole.HOST
                : guestUsername.equals(username) ? GamePlayerRole.GUEST : null;
        }

        /**
         * Returns the image set of the LRIG one side ended with.
         * @param role - The side
         * @return The image set
         */
        public String lrigOf(GamePlayerRole role) {
            return role == GamePlayerRole.HOST ? hostLRIG : guestLRIG;
        }
    }

    private static final List<FinishedGame> GAMES = new ArrayList<>();

    private GameHistory() {
    }

    /**
     * Adds a game that just ended; a game already added is left as it is (a game can end in several ways at once).
     * @param gameId - The game id
     * @param room - The game's room (format, host and guest)
     * @param hostLRIG - The image set of the host's LRIG on top of the LRIG zone
     * @param guestLRIG - The image set of the guest's LRIG on top of the LRIG zone
     * @param winner - The winner, or null for a game without a result
     * @param turns - The number of turns played
     * @return The finished game as kept
     */
    public static synchronized FinishedGame add(int gameId, RoomInfo room, String hostLRIG, String guestLRIG,
                                                GamePlayerRole winner, int turns) {
        for (FinishedGame game : GAMES)
            if (game.gameId() == gameId) return game;
        FinishedGame game = new FinishedGame(gameId, room.getPlayFormatId(), room.getHostUsername(),
            room.getGuestUsername(), hostLRIG, guestLRIG, winner, turns, Instant.now().getEpochSecond());
        GAMES.add(game);
        return game;
    }

    /** @return All finished games, oldest first */
    public static synchronized List<FinishedGame> getGames() {
        return List.copyOf(GAMES);
    }

    /**
     * Returns the finished games a user played.
     * @param username - The username
     * @return The user's games, oldest first
     */
    public static synchronized List<FinishedGame> getGames(String username) {
        List<FinishedGame> list = new ArrayList<>();
        for (FinishedGame game : GAMES)
            if (game.roleOf(username) != null) list.add(game);
        return list;
    }
}
