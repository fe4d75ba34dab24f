package stubs.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import open.batoru.networking.HTTPFileDownloader;

/**
 * The download service as the client's downloader uses it: HEAD for the size, then a Range GET for what is missing.
 */
class DownloadsTest
{
    @TempDir
    Path folder;
    private HttpServer http;
    private String base;

    @BeforeEach
    void startServer() throws Exception
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(Downloads.PATH, new Downloads());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + Downloads.PATH;
        Files.createDirectories(folder.resolve("served/spec"));
        Downloads.publishFolder("test-temp/", folder.resolve("served"));
    }

    @AfterEach
    void stopServer()
    {
        http.stop(0);
    }

    @Test
    void aGrowingFileIsFetchedWholeThenOnlyItsNewPart() throws Exception
    {
        final Path served = folder.resolve("served/spec/7.replay");
        Files.writeString(served, "O!b|1.2.3|a|b|0|7|0\n1|RQX$1|4\n");
        final Path local = folder.resolve("local/7.replay");

        final ByteArrayOutputStream first = new ByteArrayOutputStream();
        new HTTPFileDownloader(first).download(base + "test-temp/spec/7.replay", local);
        assertEquals(Files.readString(served), first.toString(StandardCharsets.UTF_8));

        Files.writeString(served, "2|RQX$2|0\n", java.nio.file.StandardOpenOption.APPEND);
        final ByteArrayOutputStream appended = new ByteArrayOutputStream();
        new HTTPFileDownloader(appended).download(base + "test-temp/spec/7.replay", local);
        assertEquals("2|RQX$2|0\n", appended.toString(StandardCharsets.UTF_8), "a poll gets the appended lines only");
        assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(local));

        final ByteArrayOutputStream nothing = new ByteArrayOutputStream();
        final boolean[] completed = new boolean[1];
        final HTTPFileDownloader unchanged = new HTTPFileDownloader(nothing);
        unchanged.setOnDownloadCompleted(() -> completed[0] = true);
        unchanged.download(base + "test-temp/spec/7.replay", local);
        assertEquals(0, nothing.size());
        assertEquals(true, completed[0], "no new data completes at once");
    }

    @Test
    void headRangeAndMissingFilesAnswerAsHttpSays() throws Exception
    {
        Files.writeString(folder.resolve("served/a.replay"), "0123456789");
        Downloads.publish("update-test.jar", folder.resolve("served/a.replay"));
        final HttpClient client = HttpClient.newHttpClient();

        final HttpResponse<Void> head = client.send(HttpRequest.newBuilder(URI.create(base + "update-test.jar"))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, head.statusCode());
        assertEquals("bytes", head.headers().firstValue("Accept-Ranges").orElse(""));
        assertEquals("10", head.headers().firstValue("Content-Length").orElse(""));

        final HttpResponse<String> range = client.send(HttpRequest.newBuilder(URI.create(base + "test-temp/a.replay"))
                .header("Range", "bytes=4-").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(206, range.statusCode());
        assertEquals("456789", range.body());
        assertEquals("bytes 4-9/10", range.headers().firstValue("Content-Range").orElse(""));

        assertEquals(416, client.send(HttpRequest.newBuilder(URI.create(base + "test-temp/a.replay"))
                .header("Range", "bytes=11-").build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        Files.writeString(folder.resolve("secret"), "not served");
        for (final String missing : new String[] {"test-temp/b.replay", "test-temp/%2E%2E/secret", "test-temp/"})
            assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + missing)).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode(), missing);
    }
}
