/*
 * Checks that the client's UDP traffic goes to the configured server address and that replies are
 * taken only from that address. The client is pointed at this machine, and a NetworkReceiver is
 * started with its own socket and a local "server" socket's port. The first heartbeat must reach
 * the server socket. Then a packet from a second loopback address and one from the server are sent
 * to the client's address, and only the server's packet may reach processPacket. Packets are built
 * as token, '$', the data's checksum, '#', then the data.
 */
package open.batoru.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;

/**
 * The server address comes from settings.cfg (SV_HOST_ADDRESS); pointed at this machine, the client's UDP packets
 * reach a local socket, and only that address's replies are taken.
 */
class ServerAddressTest
{
    @BeforeAll
    static void pointClientAtThisMachine() throws Exception
    {
        ClientHarness.pointAtThisMachine();
        ClientHarness.startToolkit();
    }

    /**
     * Example: packet("PING", "server") gives "PING$" followed by the checksum of "server", then
     * "#server".
     */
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
            // A heartbeat that never arrives makes receive throw after 5 seconds instead of
            // hanging the test.
            server.setSoTimeout(5000);
            // The receiver gets the server socket's port; processPacket is overridden to put each
            // accepted packet in the queue, which the test thread reads.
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
                // The first heartbeat must start with the token "0" followed by '$'.
                assertTrue(new String(heartbeat.getData(), 0, heartbeat.getLength(), StandardCharsets.UTF_8).startsWith("0$"));

                // Replies go to the address the heartbeat came from, which is the client's own
                // socket.
                final InetSocketAddress client = (InetSocketAddress) heartbeat.getSocketAddress();
                // The stranger sends first, so if its packet were accepted it would be the first
                // one taken from the queue.
                send(stranger, packet("PING", "stranger"), client);
                send(server, packet("PING", "server"), client);

                final PacketParser first = accepted.poll(5, TimeUnit.SECONDS);
                assertEquals("server", first.getDataArgument(0));
                // Nothing more arrives within 300 ms, so the stranger's packet was dropped.
                assertNull(accepted.poll(300, TimeUnit.MILLISECONDS));
            } finally {
                // Ends the receiver even if an assertion fails, so no thread is left running.
                receiver.end();
            }
        }
    }
}
