/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The recent-games list ({@code GET /game/service/recent_games}) for the client's Recent tab: one line per finished
 * game, newest first, {@code checksum|version|host|guest|0|gameId|formatId|startEpochSecond|} followed by the
 * fields of the replay's {@code Info} line (turns, result, both players' LRIG images, life cloth, keys, end reason).
 * The checksum names the game's neutral replay under {@code /game/downloads/temp/}. The list is shared by every
 * server in the process; {@link ReplayRecorder#finish} adds to it.
 */
public final class RecentGames implements HttpHandler {

    /** The path of the service after the host, as the client builds it. */
    public static final String PATH = "/game/service/recent_games";

    private static final LinkedList<String> GAMES = new LinkedList<>();

    /**
     * Adds a finished game at the top of the list.
     * @param line - The game's line
     */
    public static void add(String line) {
        synchronized (GAMES) {
            GAMES.addFirst(line);
        }
    }

    /** @return The listed games, newest first */
    static List<String> list() {
        synchronized (GAMES) {
            return new ArrayList<>(GAMES);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : list()) text.append(line).append('\n');
        AuthHandler.sendText(exchange, text.toString());
    }
}
