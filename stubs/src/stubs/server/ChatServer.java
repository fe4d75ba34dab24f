/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import open.batoru.core.Game.GamePlayerRole;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.EnumMap;
import java.util.Map;

/**
 * The chat of one game: a WebSocket at {@code /chat?keyHash=<key>} on the port after the game port. Every message
 * goes back to both players as {@code username|gameSeconds|message}; a player's arrival and departure are told to
 * the other player as {@code |gameSeconds|UI_GAME_CHAT_PLAYER_CONNECT} / {@code …_DISCONNECT}.
 */
public final class ChatServer extends WebSocketServer {

    private static final String KEY_PARAMETER = "keyHash=";

    private final GameSession session;
    private final Map<GamePlayerRole, WebSocket> connections = new EnumMap<>(GamePlayerRole.class);

    /**
     * Constructs the chat of a game; {@link #start()} opens it.
     * @param address - The address and port to listen on
     * @param session - The game whose players may chat
     */
    public ChatServer(InetSocketAddress address, GameSession session) {
        super(address);
        this.session = session;
        setReuseAddr(true);
        setDaemon(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int keyStart = resource.indexOf(KEY_PARAMETER);
        GamePlayerRole role = !resource.startsWith("/chat") || keyStart == -1 ? null
                : session.getRoleByKey(resource.substring(keyStart + KEY_PARAMETER.length()));
        if (role == null) {
            conn.close();
            return;
        }
        conn.setAttachment(role);
        synchronized (connections) {
            WebSocket previous = connections.put(role, conn);
            if (previous != null && previous != conn) previous.close();
        }
        sendTo(GamePlayerRole.getOpponentRole(role), "|" + session.getGameSeconds() + "|UI_GAME_CHAT_PLAYER_CONNECT");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        GamePlayerRole role = conn.getAttachment();
        if (role == null) return;
        synchronized (connections) {
            if (!connections.remove(role, conn)) return;
        }
        sendTo(GamePlayerRole.getOpponentRole(role), "|" + session.getGameSeconds() + "|UI_GAME_CHAT_PLAYER_DISCONNECT");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        GamePlayerRole role = conn.getAttachment();
        String text = message.trim().replace('|', '｜');
        if (role == null || text.isEmpty()) return;
        String line = session.getUsername(role) + "|" + session.getGameSeconds() + "|" + text;
        for (GamePlayerRole player : GamePlayerRole.values()) sendTo(player, line);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[chat] " + ex);
    }

    @Override
    public void onStart() {
    }

    private void sendTo(GamePlayerRole role, String line) {
        WebSocket conn;
        synchronized (connections) {
            conn = connections.get(role);
        }
        if (conn != null && conn.isOpen()) conn.send(line);
    }
}
