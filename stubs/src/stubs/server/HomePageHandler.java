/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import open.batoru.core.Game.GamePlayerRole;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The home page ({@code GET /blog/index.php?lang=LANG[&theme=dark]}) that the client's Home tab shows in a
 * web view without JavaScript: plain HTML about this stand-in, the players online and the last finished games.
 * {@code theme=dark} gives light text on a dark background.
 */
public final class HomePageHandler implements HttpHandler {

    /** The path of the page after the host, as the client builds it. */
    public static final String PATH = "/blog/index.php";
    /** How many finished games the page lists. */
    static final int LAST_GAMES = 5;

    private final Users users;

    /**
     * Constructs the page.
     * @param users - The accounts and sessions (for the number of players online)
     */
    public HomePageHandler(Users users) {
        this.users = users;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (AuthHandler.refuseOtherMethods(exchange, "GET")) return;
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = AuthHandler.parseForm(query == null ? "" : query);
        AuthHandler.send(exchange, "text/html; charset=utf-8",
            page(params.getOrDefault("lang", "en"), "dark".equals(params.get("theme"))));
    }

    /**
     * Builds the page.
     * @param lang - The client's language code (the page's {@code lang} attribute; the text is English)
     * @param isDark - Whether the client uses the dark theme
     * @return The HTML page
     */
    String page(String lang, boolean isDark) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"").append(escape(lang)).append("\">\n")
            .append("<head><meta charset=\"utf-8\"><title>Open!batoru</title></head>\n")
            .append("<body style=\"font-family: sans-serif; ")
            .append(isDark ? "background: #202020; color: #e0e0e0;" : "background: #ffffff; color: #202020;")
            .append("\">\n<h1>Open!batoru</h1>\n")
            .append("<p>You are connected to the stand-in game server running on ")
            .append("this machine. It keeps accounts, rooms and games in memory until it stops.</p>\n")
            .append("<p>Players online: ").append(users.getOnlineSessions().size()).append("</p>\n");

        List<GameHistory.FinishedGame> games = GameHistory.getGames();
        html.append("<h2>Last games</h2>\n");
        if (games.isEmpty()) {
            html.append("<p>No game has finished yet.</p>\n");
        } else {
            html.append("<ul>\n");
            for (GameHistory.FinishedGame game : games.reversed().subList(0, Math.min(LAST_GAMES, games.size()))) {
                html.append("<li>").append(Instant.ofEpochSecond(game.endTime())).append(": ")
                    .append(escape(game.hostUsername())).append(" (").append(escape(game.hostLRIG())).append(") vs ")
                    .append(escape(game.guestUsername())).append(" (").append(escape(game.guestLRIG())).append("), ")
                    .append(game.winner() == null ? "no result" : escape(game.winner() == GamePlayerRole.HOST
                        ? game.hostUsername() : game.guestUsername()) + " won")
                    .append(" after ").append(game.turns()).append(game.turns() == 1 ? " turn" : " turns")
                    .append("</li>\n");
            }
            html.append("</ul>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
