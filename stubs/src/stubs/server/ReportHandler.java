/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;

/**
 * The report service ({@code POST /game/service/report.php}): the in-game report of a player ({@code gameId},
 * {@code username}, {@code message}, {@code log}) and the rooms' feedback ({@code gameId=0}, {@code username},
 * {@code message}). Each one is appended to a text file for whoever runs the stand-in to read, and answered
 * {@code response=!1}; a request without a game id, username or message is answered {@code response=!3}.
 */
public final class ReportHandler implements HttpHandler {

    /** The path of the service after the host, as the client builds it. */
    public static final String PATH = "/game/service/report.php";
    /** The system property naming the file the reports go to (default {@code stubs/reports.txt}, beside the stand-in). */
    public static final String FILE_PROPERTY = "stubs.server.reports";

    private final Path file;

    /** Constructs the service with the file the system property {@value #FILE_PROPERTY} names (created when missing). */
    public ReportHandler() {
        file = Path.of(System.getProperty(FILE_PROPERTY, "stubs/reports.txt"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        AuthHandler.sendText(exchange, "response=" + keep(AuthHandler.readPostForm(exchange)) + "\n");
    }

    /**
     * Appends one report or feedback to the file.
     * @param form - The form fields
     * @return {@code !1} when kept, {@code !3} for a request without a game id, username or message
     * @throws IOException if the file can't be written
     */
    synchronized String keep(Map<String, String> form) throws IOException {
        String username = form.get("username");
        String message = form.get("message");
        int gameId;
        try {
            gameId = Integer.parseInt(form.getOrDefault("gameId", ""));
        } catch (NumberFormatException ex) {
            return "!3";
        }
        if (username == null || username.isEmpty() || message == null || message.isEmpty()) return "!3";

        StringBuilder entry = new StringBuilder("--- ").append(Instant.now()).append(' ')
            .append(gameId == 0 ? "feedback" : "report in game " + gameId).append(" from ").append(username)
            .append('\n').append(message).append('\n');
        String log = form.get("log");
        if (log != null && !log.isEmpty()) entry.append("[last log lines]\n").append(log).append('\n');
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "!1";
    }
}
