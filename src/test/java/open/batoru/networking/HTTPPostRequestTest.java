/*
 * Checks how the HTTP helpers fail against a JDK HttpServer that starts on a free local port
 * before each test and stops after it. HTTPPostRequest.send throws an IOException when the reply
 * is 404. HTTPFileReader.read returns null both for a 404 and when nothing listens on the port.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPPostRequestTest
{
    private HttpServer server;
    private String baseUrl;

    @BeforeEach
    void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port; the port actually bound is read back for
        // baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer()
    {
        // Stops at once with no delay, so the next test can start a fresh server.
        server.stop(0);
    }

    /**
     * The content length is set from the UTF-8 byte count before the body is written; closing the
     * body stream ends the exchange.
     */
    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void sendFailsOnAnErrorStatus()
    {
        server.createContext("/missing", exchange -> reply(exchange, 404, "not found"));

        assertThrows(IOException.class, () -> new HTTPPostRequest().send(baseUrl + "/missing", "a=1"));
    }

    @Test
    void readGivesNullOnFailure() throws Exception
    {
        server.createContext("/missing", exchange -> reply(exchange, 404, "not found"));

        assertNull(new HTTPFileReader().read(baseUrl + "/missing"));

        final int closedPort;
        // A port is taken from a socket that closes straight away, so no one listens on it when
        // the request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // No HTTP reply at all, only a refused connection, must also give null rather than throw.
        assertNull(new HTTPFileReader().read("http://127.0.0.1:" + closedPort + "/game/service/recent_games"));
    }
}
