package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.home.HomePanelAuth;

/**
 * The server address and base URL come from settings.cfg (SV_HOST_ADDRESS, SV_HOST_URL); pointed at this machine,
 * the client's UDP packets and HTTP requests reach local stand-ins.
 */
class ServerAddressTest
{
    private static final Path SETTINGS_FILE = Path.of("settings.cfg");
    private static byte[] savedSettings;

    @BeforeAll
    static void pointClientAtThisMachine() throws Exception
    {
        savedSettings = Files.exists(SETTINGS_FILE) ? Files.readAllBytes(SETTINGS_FILE) : null;
        ClientHarness.pointAtThisMachine();
        ClientHarness.startToolkit();
        // never send anything to the fixed addresses
        assertEquals("127.0.0.1", NetConst.SV_HOST_ADDRESS, "settings must point the client at this machine first");
        assertEquals("127.0.0.1", URI.create(NetConst.SV_HOST_URL).getHost(), "settings must point the client at this machine first");
    }

    @AfterAll
    static void restoreSettingsFile() throws IOException
    {
        if (savedSettings != null)
            Files.write(SETTINGS_FILE, savedSettings);
        else
            Files.deleteIfExists(SETTINGS_FILE);
    }

    private static String packet(final String token, final String data)
    {
        return token + "$" + UtilHash.generateChecksum(data) + "#" + data;
    }

    private static void send(final DatagramSocket from, final String content, final InetSocketAddress to) throws IOException
    {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        from.send(new DatagramPacket(bytes, bytes.length, to));
    }

    @Test
    void udpPacketsGoToTheSetAddressAndOnlyItsRepliesAreAccepted() throws Exception
    {
        final BlockingQueue<PacketParser> accepted = new LinkedBlockingQueue<>();
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
             DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            server.setSoTimeout(5000);
            final NetworkReceiver receiver = new NetworkReceiver(new DatagramSocket(), server.getLocalPort()) {
                @Override
                protected void processPacket(final PacketParser pp)
                {
                    accepted.add(pp);
                }
            };
            receiver.start(); // sends its first heartbeat (a ConnectionAttempt) at once
            try {
                final DatagramPacket heartbeat = new DatagramPacket(new byte[256], 256);
                server.receive(heartbeat);
                assertTrue(new String(heartbeat.getData(), 0, heartbeat.getLength(), StandardCharsets.UTF_8).startsWith("0$"));

                final InetSocketAddress client = (InetSocketAddress) heartbeat.getSocketAddress();
                send(stranger, packet("PING", "stranger"), client);
                send(server, packet("PING", "server"), client);

                final PacketParser first = accepted.poll(5, TimeUnit.SECONDS);
                assertEquals("server", first.getDataArgument(0));
                assertNull(accepted.poll(300, TimeUnit.MILLISECONDS));
            } finally {
                receiver.end();
            }
        }
    }

    @Test
    void loginRequestReachesTheBaseUrl() throws Exception
    {
        final URI base = URI.create(NetConst.SV_HOST_URL);
        final CompletableFuture<String> received = new CompletableFuture<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/game/auth/auth2.php", exchange -> {
            received.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final byte[] body = "response=!5\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // as when run from the packaged jar, whose manifest carries Client-Version
            final Field version = Settings.class.getDeclaredField("gameVersionClient");
            version.setAccessible(true);
            if (version.get(Settings.INSTANCE) == null)
                version.set(Settings.INSTANCE, "test");

            ClientHarness.runOnFX(() -> {
                final HomePanelAuth panel = new HomePanelAuth();
                ((TextField) panel.lookup(".text-field")).setText("tester");
                ((PasswordField) panel.lookup(".password-field")).setText("secret123");
                ((CheckBox) panel.lookup(".check-box")).setSelected(false);
                ((Button) panel.lookup(".button")).fire();
            });

            assertTrue(received.get(10, TimeUnit.SECONDS).startsWith("username=tester&password=secret123&"));

            // the reply "!5" (wrong credentials) comes back as the login alert
            final CompletableFuture<DialogPane> alert = new CompletableFuture<>();
            final long deadline = System.currentTimeMillis() + 10000;
            while (!alert.isDone() && System.currentTimeMillis() < deadline) {
                ClientHarness.runOnFX(() -> Window.getWindows().stream()
                        .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                        .findFirst().ifPresent(w -> alert.complete((DialogPane) w.getScene().getRoot())));
                Thread.sleep(50);
            }
            final DialogPane dialog = alert.get(0, TimeUnit.SECONDS);
            ClientHarness.runOnFX(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
            assertEquals(LanguageParser.getString("UI_ALERT_AUTH_LOGIN"), dialog.getContentText());
        } finally {
            server.stop(0);
        }
    }
}
