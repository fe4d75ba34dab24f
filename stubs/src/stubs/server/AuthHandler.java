/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in service ({@code POST /game/auth/auth2.php}): registers and logs users in and gives out
 * the key hash that the UDP side accepts, and with "remember me" a remember key that later stands in for the password.
 * Answers {@code key=value} lines: {@code response=!1} with {@code key_hash} (and {@code key_remember}),
 * {@code response=!2} when registering fails, {@code response=!5} for wrong details, and {@code response=!6} with
 * the update's {@code update_hash} to a client whose version isn't the one offered (see {@link ClientUpdate}).
 */
public final class AuthHandler implements HttpHandler {

    /** The path of the service after the host, as the client builds it. */
    public static final String PATH = "/game/auth/auth2.php";

    private final Users users;
    private final ClientUpdate update;

    /**
     * Constructs the service.
     * @param users - The accounts and sessions
     * @param update - The update offered to clients of other versions, or null to take any version
     */
    public AuthHandler(Users users, ClientUpdate update) {
        this.users = users;
        this.update = update;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        sendText(exchange, answer(readPostForm(exchange)));
    }

    /**
     * Works out the answer to one sign-in form.
     * @param form - The form fields; flags without a value map to ""
     * @return The answer lines
     */
    String answer(Map<String, String> form) {
        String username = form.get("username");
        String password = form.get("password");
        String outdated = update == null ? null : update.answer(form.get("version"));
        if (outdated != null) return outdated;

        if (form.containsKey("register") && !users.register(username, password))
            return "response=!2\n";

        Users.Session session = users.logIn(username, password);
        if (session == null)
            return "response=!5\n";

        StringBuilder answer = new StringBuilder("response=!1\nkey_hash=").append(session.getKeyHash()).append('\n');
        if (form.containsKey("remember"))
            answer.append("key_remember=").append(users.getOrCreateRememberKey(session.getUsername())).append('\n');
        else
            users.forgetRememberKey(session.getUsername());
        return answer.toString();
    }

    /**
     * Reads the form of a POST request.
     * @param exchange - The exchange
     * @return The fields, flags mapped to ""
     * @throws IOException if the request can't be read
     */
    static Map<String, String> readPostForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Parses an url-encoded form ({@code k=v&k2=v2&flag}).
     * @param body - The request body
     * @return The fields, flags mapped to ""
     */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(key, value);
        }
        return form;
    }

    /**
     * Sends a plain text answer with status 200.
     * @param exchange - The exchange to answer
     * @param text - The answer body
     * @throws IOException if the answer can't be written
     */
    static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, "text/plain; charset=utf-8", text);
    }

    /**
     * Sends an answer with status 200.
     * @param exchange - The exchange to answer
     * @param contentType - The answer's content type
     * @param text - The answer body
     * @throws IOException if the answer can't be written
     */
    static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
