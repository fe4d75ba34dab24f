/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download service ({@code /game/downloads/...}): serves published files the way the client's
 * {@code HTTPFileDownloader} fetches them. {@code HEAD} answers {@code Accept-Ranges: bytes} and the file's
 * {@code Content-Length}; {@code GET} with {@code Range: bytes=START-} answers {@code 206} with the rest of the file
 * from START (a file that grows, like a live game's spectator replay, is read as it is at that moment).
 * <p>
 * Files are published under a name relative to {@link #PATH}, for example {@code temp/CHECKSUM.replay} or
 * {@code update.jar}, either one by one ({@link #publish}) or as a whole folder ({@link #publishFolder}).
 * The table is shared by every server in the process, so other services publish through the static methods.
 */
public final class Downloads implements HttpHandler {

    /** The path of the service after the host, as the client builds it. */
    public static final String PATH = "/game/downloads/";

    private static final Map<String, Path> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Path> FOLDERS = new ConcurrentHashMap<>();

    /**
     * Publishes one file.
     * @param name - The name after {@link #PATH}, such as {@code update.jar}
     * @param file - The file to serve; it is read at each request, so it may change or grow
     */
    public static void publish(String name, Path file) {
        FILES.put(name, file);
    }

    /**
     * Publishes every file below a folder.
     * @param prefix - The name prefix after {@link #PATH}, such as {@code temp/}
     * @param folder - The folder; {@code PREFIX/a/b} is served from {@code folder/a/b}
     */
    public static void publishFolder(String prefix, Path folder) {
        FOLDERS.put(prefix, folder);
    }

    /**
     * Finds the file served under a name.
     * @param name - The name after {@link #PATH}
     * @return The existing file, or null
     */
    static Path resolve(String name) {
        Path file = FILES.get(name);
        for (Map.Entry<String, Path> entry : FOLDERS.entrySet())
            if (file == null && name.startsWith(entry.getKey()))
                file = entry.getValue().resolve(name.substring(entry.getKey().length()));
        return file != null && Files.isRegularFile(file) ? file : null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = resolve(exchange.getRequestURI().getPath().substring(PATH.length()));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file); // one snapshot, so the length and body agree while a file grows
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(data.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            int length = data.length - start;
            if (range != null && length > 0)
                exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
            if (length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data, start, length);
                }
            }
        }
    }
}
