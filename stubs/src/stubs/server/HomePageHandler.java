/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The home page ({@code GET /blog/index.php?lang=LANG[&theme=dark]}) that the client's Home tab shows in a
 * web view without JavaScript: a plain HTML page about this stand-in and the players online.
 */
public final class HomePageHandler implements HttpHandler {

    /** The path of the page after the host, as the client builds it. */
    public static final String PATH = "/blog/index.php";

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
        AuthHandler.send(exchange, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html>\n"
            + "<head><meta charset=\"utf-8\"><title>Open!batoru</title></head>\n<body>\n<h1>Open!batoru</h1>\n"
            + "<p>You are connected to the stand-in game server running on this machine. It keeps accounts, rooms and "
            + "games in memory until it stops.</p>\n"
            + "<p>Players online: " + users.getOnlineSessions().size() + "</p>\n</body>\n</html>\n");
    }
}
