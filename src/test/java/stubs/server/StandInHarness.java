package stubs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;

import open.batoru.ClientHarness;
import open.batoru.Settings;
import open.batoru.core.Player;
import open.batoru.data.CardDataImageSet;
import open.batoru.networking.HTTPPostRequest;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.RunnableConnection;
import open.batoru.networking.service.UserLoginService;

/**
 * The stand-in pieces the tests share: its services at the client's base URL, signing in as the client does,
 * players of plain packets, the deck they upload, and finding the client's nodes.
 */
public final class StandInHarness
{
    /** Every test user's password. */
    static final String PASSWORD = "secret123";

    /**
     * Only static members are used, so no instance is made.
     */
    private StandInHarness()
    {
    }

    /**
     * Posts a form to a service of the stand-in at the client's base URL.
     * @return The answer's fields
     */
    static Properties post(final String path, final String form) throws Exception
    {
        return HTTPPostRequest.streamToProps(new HTTPPostRequest().send(NetConst.SV_HOST_URL + path, form));
    }

    /**
     * Signs in at the sign-in service with the form HomePanelAuth sends (this client's version).
     * @return The answer's fields
     */
    static Properties signIn(final String name, final boolean register) throws Exception
    {
        // The name and password go into the form unencoded, so test names must not hold '&', '='
        // or spaces. The update hash is sent empty, and "&register" is appended only when
        // registering.
        return post(AuthHandler.PATH, "username=" + name + "&password=" + PASSWORD + "&update_hash=&version="
                + Settings.INSTANCE.getGameVersionClient() + (register ? "&register" : ""));
    }

    /**
     * Signs in (registering first where asked) and logs the client in as HomePanelAuth does: UserLoginService with
     * the key hash.
     * @return The key hash
     */
    static String logIn(final String name, final boolean register) throws Exception
    {
        final Properties answer = signIn(name, register);
        // A failed sign-in stops here rather than logging the client in with a null key hash.
        assertEquals("!1", answer.getProperty("response"));
        // UserLoginService reports its status through this callback, so the test thread waits on
        // the future rather than on the FX thread.
        final CompletableFuture<RunnableConnection.ResponseStatus> status = new CompletableFuture<>();
        ClientHarness.runOnFX(() -> {
            Player.setUsername(name);
            Player.setKeyHash(answer.getProperty("key_hash"));
            new UserLoginService(status::complete).start();
        });
        assertEquals(RunnableConnection.ResponseStatus.SUCCESS, status.get(15, TimeUnit.SECONDS));
        return answer.getProperty("key_hash");
    }

    /**
     * The sample deck decks/WX24D1_WhiteAltHope.deck as a client uploads it (Deck.exportAsCompressedData): the
     * image-set prefix, then the numbers.
     * @return The compressed deck data
     */
    public static String sampleDeck() throws IOException
    {
        // The compressed data starts with "OBS=" and lists each line's image set, minus its first
        // four characters, separated by commas. For example, lines "1234AB" and "1234CD" give
        // "OBS=AB,CD". A line shorter than four characters throws.
        final StringBuilder deck = new StringBuilder("OBS=");
        Files.readAllLines(Path.of("decks/WX24D1_WhiteAltHope.deck")).forEach(imageSet -> deck.append(imageSet.substring(4)).append(','));
        // This drops the trailing comma. With an empty deck file it would cut the "=" of the
        // prefix instead.
        deck.setLength(deck.length() - 1);
        return CardDataImageSet.compressImageSetData(deck.toString());
    }

    /** The first matching node below a node, or null. */
    static <T extends Node> T find(final Node node, final Class<T> type, final Predicate<T> filter)
    {
        final List<T> found = findAll(node, type, filter);
        // The search is depth-first and the node comes before its descendants, so this is the
        // topmost, leftmost match.
        return found.isEmpty() ? null : found.getFirst();
    }

    /** The matching nodes below a node, in order, looking into scroll panes and titled panes too. */
    static <T extends Node> List<T> findAll(final Node node, final Class<T> type, final Predicate<T> filter)
    {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(node) && filter.test(type.cast(node)))
            found.add(type.cast(node));
        // ScrollPane and TitledPane are Parents too, so they must be tested before Parent. Their
        // content is walked directly instead of their own children. A pane with null content makes
        // List.of throw NullPointerException.
        final List<Node> children = node instanceof ScrollPane pane ? List.of(pane.getContent())
                : node instanceof TitledPane pane ? List.of(pane.getContent())
                : node instanceof Parent parent ? parent.getChildrenUnmodifiable() : List.of();
        for (final Node child : children)
            found.addAll(findAll(child, type, filter));
        return found;
    }

    /**
     * A player made of plain packets: its login socket receives the rooms' replies and pushes, as the client's does;
     * its game socket talks to a game's port.
     */
    static final class Peer implements AutoCloseable
    {
        private static final InetSocketAddress ROOMS = new InetSocketAddress("127.0.0.1", RoomServer.PORT);
        /** The fields of each room entry, its token included (RoomsReceiver.parseRoomQueryData). */
        private static final Map<String, Integer> ENTRY_SIZES = Map.ofEntries(Map.entry("C", 9), Map.entry("S", 10),
                Map.entry("A", 2), Map.entry("H", 2), Map.entry("T", 4), Map.entry("P", 3), Map.entry("E", 4),
                Map.entry("RL", 4), Map.entry("R", 4), Map.entry("RR", 4), Map.entry("K", 4), Map.entry("GJ", 3),
                Map.entry("GL", 3), Map.entry("GK", 2));

        final String username;
        final String keyHash;
        final DatagramSocket gameSocket = new DatagramSocket();
        private final DatagramSocket login = new DatagramSocket();
        private final List<String> entries = new ArrayList<>();
        private String lastUpdate = "0";

        /** Registers and logs in at the gateway. */
        Peer(final String username) throws Exception
        {
            this.username = username;
            keyHash = signIn(username, true).getProperty("key_hash");
            // The short timeout on the login socket is what lets await send a heartbeat about
            // every half second while it waits.
            login.setSoTimeout(500);
            gameSocket.setSoTimeout(5000);
            Packets.send(login, new InetSocketAddress("127.0.0.1", GatewayServer.PORT), "L", username + "|" + keyHash);
            assertEquals("!1", await("LX").getPacketData());
        }

        /** Waits for a packet with this token on the login socket, sending a heartbeat now and then. */
        PacketParser await(final String token) throws IOException
        {
            // Packets with other tokens are dropped, so a push that arrives while waiting for a
            // different token is lost.
            final long deadline = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < deadline) {
                final DatagramPacket packet = Packets.newReceivePacket();
                try {
                    login.receive(packet);
                } catch (SocketTimeoutException ex) {
                    Packets.send(login, ROOMS, "0", keyHash + "|" + System.currentTimeMillis());
                    continue;
                }
                final PacketParser pp = Packets.parse(packet);
                if (pp.getPacketDataToken().equals(token))
                    return pp;
            }
            throw new AssertionError("no " + token + " within 15 s");
        }

        /** Sends a heartbeat and returns its reply, which carries the online count. */
        PacketParser heartbeat() throws IOException
        {
            Packets.send(login, ROOMS, "0", keyHash + "|" + System.currentTimeMillis());
            return await("0X");
        }

        /** Sends a rooms request from a new socket, as the client's attempts do, and returns its reply. */
        PacketParser request(final String token, final String data) throws IOException
        {
            // The request leaves from a throwaway socket, but its reply is awaited on the login
            // socket. This relies on the reply going to the user's login address, not to the
            // sender.
            try (DatagramSocket socket = new DatagramSocket()) {
                Packets.send(socket, ROOMS, token, username + "|" + keyHash + "|" + data);
                return await(token + "X");
            }
        }

        /** Creates a room (format 7, 2 minutes a turn, no flags) and returns its id. */
        int createRoom(final String description) throws IOException
        {
            // The reply data must be the bare room id. Any other answer makes parseInt throw.
            return Integer.parseInt(request("RC", "test|" + description + "|7|2|0|0|0").getPacketData());
        }

        /** Queries the rooms until an entry matches, and returns it. */
        String awaitEntry(final String regex) throws Exception
        {
            final Pattern pattern = Pattern.compile(regex);
            final long deadline = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < deadline) {
                // Entries from earlier queries are kept, so an entry seen once matches again on
                // later calls.
                for (final String entry : entries)
                    if (pattern.matcher(entry).matches())
                        return entry;
                // lastUpdate starts at "0" and is then the record id that ended the previous
                // reply.
                Packets.send(login, ROOMS, "Q", username + "|" + keyHash + "|" + lastUpdate);
                // The -1 limit keeps trailing empty fields, so the field counts stay aligned. A
                // reply cut short inside an entry makes subList throw.
                final String[] fields = await("QX").getPacketData().split("\\|", -1);
                for (int i = 0; i < fields.length; ) {
                    final int size = ENTRY_SIZES.getOrDefault(fields[i], 1);
                    if (size == 1)
                        lastUpdate = fields[i]; // the record id that ends the data
                    else
                        entries.add(String.join("|", List.of(fields).subList(i, i + size)));
                    i += size;
                }
                Thread.sleep(300);
            }
            throw new AssertionError("no room entry " + regex + " within 15 s, got " + entries);
        }

        /** Uploads the sample deck in the client's chunks. */
        void uploadDeck() throws IOException
        {
            final String data = sampleDeck();
            // The data goes in 150-character chunks tagged "~1", "~2" and so on, with the last
            // tagged "~F". For 320 characters that is "~1" (0-149), "~2" (150-299) and "~F"
            // (300-319). A deck of 150 characters or fewer sends only "~F".
            for (int start = 0, chunk = 1; start < data.length(); start += 150, chunk++) {
                final boolean isLast = start + 150 >= data.length();
                assertEquals("!1", request("DK", "~" + (isLast ? "F" : chunk) + "|"
                        + data.substring(start, Math.min(data.length(), start + 150))).getPacketData());
            }
        }

        /** Sends a game request from this player's game socket and returns its reply, skipping pushes. */
        PacketParser game(final String token, final String data, final InetSocketAddress game) throws IOException
        {
            // The key hash is followed directly by the data, with no separator.
            Packets.send(gameSocket, game, token, keyHash + data);
            return gameReply(token + "X");
        }

        /** Returns the next packet with this token on the game socket. */
        PacketParser gameReply(final String token) throws IOException
        {
            // Only the game socket's 5 s timeout ends this loop, and only when nothing arrives for
            // that long. Packets with other tokens are discarded.
            while (true) {
                final DatagramPacket packet = Packets.newReceivePacket();
                gameSocket.receive(packet);
                final PacketParser pp = Packets.parse(packet);
                if (pp.getPacketDataToken().equals(token))
                    return pp;
            }
        }

        /** Logs out at the gateway. */
        @Override
        public void close()
        {
            // The sockets are closed even if the logout packet fails to send.
            try {
                Packets.send(login, new InetSocketAddress("127.0.0.1", GatewayServer.PORT), "L0", username + "|" + keyHash);
            } finally {
                login.close();
                gameSocket.close();
            }
        }
    }
}
