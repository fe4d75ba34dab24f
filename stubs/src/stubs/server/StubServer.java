/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import open.batoru.data.CardLoader;

/**
 * The plain stand-in for the game's server and its sign-in service, for running clients on this machine.
 * It keeps users, rooms and games in memory only. Ports: HTTP (the sign-in service and other services, plain http),
 * UDP 42001 gateway, UDP 42005 rooms, and per game UDP 42007+offset (and the chat on the port after it).
 * <p>
 * Arguments: {@code [--host=127.0.0.1] [--http-port=8080] [--client-version=VERSION] [--update-jar=JAR]}.
 * With a client version, sign-ins of other versions are answered {@code !6} with the update (JAR, by default
 * {@code target/openbatoru.jar}, served at {@code /game/downloads/update.jar}), and
 * room requests from other versions are answered {@code !6} (outdated).
 * A client is pointed at it with the settings.cfg lines {@code SV_HOST_ADDRESS=127.0.0.1} and
 * {@code SV_HOST_URL=http://127.0.0.1:8080}.
 */
public final class StubServer implements AutoCloseable {

    /** The default HTTP port. */
    public static final int DEFAULT_HTTP_PORT = 8080;
    /** The default address to bind to. */
    public static final String DEFAULT_HOST = "127.0.0.1";

    private static volatile StubServer instance;

    private final Users users = new Users();
    private final HttpServer httpServer;
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool();
    private final RoomServer roomServer;
    private final GatewayServer gatewayServer;

    private StubServer(String host, int httpPort, String clientVersion, Path updateJar) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        System.setProperty("stubs.server.address", address.getHostAddress()); // where GameSession binds the game ports
        httpServer = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        httpServer.setExecutor(httpExecutor);
        httpServer.createContext(AuthHandler.PATH,
            new AuthHandler(users, clientVersion == null ? null : new ClientUpdate(clientVersion, updateJar)));
        httpServer.createContext(ProfileHandler.PATH, new ProfileHandler(users));
        httpServer.createContext(ReportHandler.PATH, new ReportHandler());
        httpServer.createContext(HomePageHandler.PATH, new HomePageHandler(users));
        httpServer.createContext(Downloads.PATH, new Downloads());
        httpServer.createContext(RecentGames.PATH, new RecentGames());
        try {
            roomServer = new RoomServer(address, users, clientVersion);
            try {
                gatewayServer = new GatewayServer(address, users, roomServer);
            } catch (IOException ex) {
                roomServer.close();
                throw ex;
            }
        } catch (IOException ex) {
            httpServer.stop(0);
            httpExecutor.shutdownNow();
            throw ex;
        }
        httpServer.start();
    }

    /**
     * Starts the server; it becomes the {@linkplain #getInstance() current instance}.
     * @param host - The address to bind all ports to
     * @param httpPort - The HTTP port (0 for any free port)
     * @param clientVersion - The client version rooms require, or null for any
     * @return The running server
     * @throws IOException if a port can't be opened
     */
    public static StubServer start(String host, int httpPort, String clientVersion) throws IOException {
        return start(host, httpPort, clientVersion, ClientUpdate.DEFAULT_JAR);
    }

    /**
     * Starts the server with a client update; it becomes the {@linkplain #getInstance() current instance}.
     * @param host - The address to bind all ports to
     * @param httpPort - The HTTP port (0 for any free port)
     * @param clientVersion - The client version rooms require, or null for any
     * @param updateJar - The jar offered to clients of other versions than clientVersion
     * @return The running server
     * @throws IOException if a port can't be opened
     */
    public static StubServer start(String host, int httpPort, String clientVersion, Path updateJar) throws IOException {
        StubServer server = new StubServer(host, httpPort, clientVersion, updateJar);
        instance = server;
        return server;
    }

    /** @return The server started last and not yet closed, or null */
    public static StubServer getInstance() {
        return instance;
    }

    /** @return The HTTP port */
    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    /** @return The accounts and sessions (key hashes) */
    public Users getUsers() {
        return users;
    }

    /** @return The rooms port, which games report their end to */
    public RoomServer getRoomServer() {
        return roomServer;
    }

    @Override
    public void close() {
        if (instance == this) instance = null;
        gatewayServer.close();
        roomServer.close();
        httpServer.stop(0);
        httpExecutor.shutdownNow();
    }

    /**
     * Starts the server until the process ends.
     * @param args - {@code [--host=ADDRESS] [--http-port=PORT] [--client-version=VERSION] [--update-jar=JAR]}
     * @throws IOException if a port can't be opened
     */
    public static void main(String[] args) throws IOException {
        String host = DEFAULT_HOST;
        int httpPort = DEFAULT_HTTP_PORT;
        String clientVersion = null;
        Path updateJar = ClientUpdate.DEFAULT_JAR;
        for (String arg : args) {
            if (arg.startsWith("--host=")) host = arg.substring("--host=".length());
            else if (arg.startsWith("--http-port=")) httpPort = Integer.parseInt(arg.substring("--http-port=".length()));
            else if (arg.startsWith("--client-version=")) clientVersion = arg.substring("--client-version=".length());
            else if (arg.startsWith("--update-jar=")) updateJar = Path.of(arg.substring("--update-jar=".length()));
            else {
                System.err.println("Usage: StubServer [--host=ADDRESS] [--http-port=PORT] [--client-version=VERSION] [--update-jar=JAR]");
                System.exit(2);
            }
        }
        CardLoader.load(); // the card data that splits the uploaded decks
        StubServer server = start(host, httpPort, clientVersion, updateJar);
        System.out.println("Stand-in game server on " + host + ": http port " + server.getHttpPort()
            + ", gateway " + GatewayServer.PORT + ", rooms " + RoomServer.PORT
            + ". Client settings.cfg: SV_HOST_ADDRESS=" + host + " and SV_HOST_URL=http://" + host + ":" + server.getHttpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ex) {
            server.close();
        }
    }
}
