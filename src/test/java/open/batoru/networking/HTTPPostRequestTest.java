package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer()
    {
        server.stop(0);
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void sendPostsTheFormAndReturnsTheReplyLines() throws Exception
    {
        final CompletableFuture<String> received = new CompletableFuture<>();
        server.createContext("/game/auth/auth2.php", exchange -> {
            received.complete(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "response=!1\r\nkey_hash=AB12\nnot a property\nkey_remember=x=y\n");
        });

        final Properties props = HTTPPostRequest.streamToProps(
                new HTTPPostRequest().send(baseUrl + "/game/auth/auth2.php", "username=tester&remember"));

        assertEquals("POST application/x-www-form-urlencoded username=tester&remember", received.get(5, TimeUnit.SECONDS));
        assertEquals("!1", props.getProperty("response"));
        assertEquals("AB12", props.getProperty("key_hash"));
        assertEquals("x=y", props.getProperty("key_remember"));
        assertEquals(3, props.size());
    }

    @Test
    void sendFailsOnAnErrorStatus()
    {
        server.createContext("/missing", exchange -> reply(exchange, 404, "not found"));

        assertThrows(IOException.class, () -> new HTTPPostRequest().send(baseUrl + "/missing", "a=1"));
    }

    @Test
    void readGivesTheLinesOrNullOnFailure() throws Exception
    {
        server.createContext("/game/service/recent_games", exchange -> reply(exchange, 200, "1|a\n2|b\n"));
        server.createContext("/missing", exchange -> reply(exchange, 404, "not found"));

        assertEquals(List.of("1|a", "2|b"), new HTTPFileReader().read(baseUrl + "/game/service/recent_games").toList());
        assertNull(new HTTPFileReader().read(baseUrl + "/missing"));

        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new HTTPFileReader().read("http://127.0.0.1:" + closedPort + "/game/service/recent_games"));
    }
}
