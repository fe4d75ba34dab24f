/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.networking.PacketParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;

/**
 * The gateway port of the stand-in server (42001): {@code L} login with the key hash from the sign-in service,
 * answered {@code LX} to the login socket, which from then on receives the room replies; {@code L0} logout.
 */
public final class GatewayServer extends UdpServer {

    /** The client's fixed gateway port. */
    public static final int PORT = 42001;

    private final Users users;
    private final RoomServer rooms;

    /**
     * Opens and starts the gateway.
     * @param address - The address to bind to
     * @param users - The accounts and sessions
     * @param rooms - The rooms port, told about logouts
     * @throws IOException if the port can't be opened
     */
    public GatewayServer(InetAddress address, Users users, RoomServer rooms) throws IOException {
        super(address, PORT, "stub-gateway");
        this.users = users;
        this.rooms = rooms;
        start();
    }

    @Override
    protected void handle(PacketParser pp, SocketAddress from) {
        Users.Session session = users.getSession(pp.getDataArgument(0), pp.getDataArgument(1));
        switch (pp.getPacketDataToken()) {
            case "L" -> {
                if (session == null) {
                    send(from, "LX", "!5");
                    return;
                }
                rooms.logIn(session);
                session.setLoginAddress(from);
                String badges = users.getBadges().getActive(session.getUsername());
                String game = rooms.getGameToRejoin(session.getUsername()); // still playing: the client rejoins it
                send(from, "LX", game != null ? (badges.isEmpty() ? "" : badges + "|") + game
                    : "!1" + (badges.isEmpty() ? "" : "|" + badges));
            }
            case "L0" -> {
                if (session == null) return;
                rooms.logOut(session);
                users.logOut(session);
            }
            default -> { }
        }
    }
}
