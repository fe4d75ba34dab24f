/*
 * Maintains one WebSocket chat connection to the game server's /chat endpoint and forwards
 * connection, message and disconnection events to a ChatListener on the JavaFX application thread.
 * connect builds the socket asynchronously. The inner listener sets the shared isConnected flag on
 * open and clears it, along with the webSocket field, on close or error. sendMessage succeeds only
 * while both the field is set and the flag is true. Incoming text fragments are buffered until the
 * last one, then split on '|' into a name, a numeric hash and the message.
 */
package open.batoru.networking;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import open.batoru.Log;

/**
 * Client socket handling of the chat server.
 */
public class ChatClient {
    private final HttpClient httpClient;
    /**
     * Volatile because asynchronous callbacks assign and clear it while callers of sendMessage and
     * disconnect read it.
     */
    private volatile WebSocket webSocket;
    private final ChatListener listener;
    private final AtomicBoolean isConnected;

    /**
     * Collects the fragments of one text message across onText calls until the fragment marked
     * last arrives.
     */
    private final StringBuilder partialDataBuffer;

    public interface ChatListener {
        void onChatConnected();
        void onChatMessage(String name, long nameHash, String message);
        void onChatDisconnected(int status, String reason);
    }

    public ChatClient(ChatListener listener) {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.isConnected = new AtomicBoolean(false);
        this.partialDataBuffer = new StringBuilder();
        this.listener = listener;
    }

    public void connect(int port, String keyHash) {
        // Either a stored socket or a set flag counts as an existing connection, so a second call
        // returns without building another socket.
        if (webSocket != null || isConnected.get()) {
            System.err.println("Chat: Already connected.");
            return;
        }

        URI serverUri = URI.create("ws://" + NetConst.SV_HOST_ADDRESS + ":"+ port +
                "/chat?keyHash=" + keyHash);

        // The method returns before the handshake finishes. The socket is stored only on success;
        // a failure is logged and isConnected stays false.
        this.httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(serverUri, new ChatWebSocketListener())
                .thenAccept(ws -> this.webSocket = ws)
                .exceptionally(ex -> {
                    Log.printMessage(true, "Chat (error): "+ ex.getMessage());
                    return null;
                });
    }

    public CompletableFuture<Void> sendMessage(String message) {
        // Reads the field once into a local so the null check and the send use the same socket,
        // even if a close callback clears the field in between.
        WebSocket ws = this.webSocket;
        if (ws == null || !isConnected.get()) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Chat: Not connected."));
        }
        if(message == null || message.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Chat: Tried to send an invalid message."));
        }

        // last=true sends the whole message as a single frame; the result is mapped to Void so
        // callers only see completion or failure.
        return ws.sendText(message, true).thenApply(__ -> null);
    }

    public void disconnect() {
        WebSocket ws = this.webSocket;
        if (ws == null) {
            return;
        }

        // Flag and field are cleared before sendClose so that sendMessage rejects new sends at
        // once; onClose, if it fires, clears them again and notifies the listener.
        isConnected.set(false);
        this.webSocket = null;
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "Client Disconnect");
    }

    public boolean isConnected() {
        return isConnected.get();
    }

    private class ChatWebSocketListener implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            ChatClient.this.isConnected.set(true);
            Platform.runLater(ChatClient.this.listener::onChatConnected);
            // Asks for exactly one message; each onText requests the next, so without this call no
            // text would be delivered.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            ChatClient.this.partialDataBuffer.append(data);
            if (last) {
                // Limit -1 keeps trailing empty fields: "Bob|42|" yields ["Bob","42",""] rather
                // than a two-element array that would fail on index 2.
                String[] dataArgs = ChatClient.this.partialDataBuffer
                        .toString().split("\\|", -1);
                ChatClient.this.partialDataBuffer.setLength(0);
                Platform.runLater(() -> {
                    try {
                        // "Bob|x|hi" fails parseLong and is only logged; for "Bob|42|a|b" the
                        // message passed on is "a".
                        ChatClient.this.listener.onChatMessage(dataArgs[0],
                                Long.parseLong(dataArgs[1]), dataArgs[2]);
                    }
                    catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        Log.printMessage(true, "Chat Message (error): "+ ex.getMessage());
                    }
                });
            }
            webSocket.request(1);
            // Returning null is fine here because append has already copied the data into the
            // buffer.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
            ChatClient.this.isConnected.set(false);
            ChatClient.this.webSocket = null;
            Platform.runLater(() -> ChatClient.this.listener.onChatDisconnected(status, reason));
            Log.printMessage(true, "Chat: Disconnected. (status: "+ status +")");
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            // Unlike onClose, an error is only logged; the ChatListener gets no disconnect call.
            ChatClient.this.isConnected.set(false);
            ChatClient.this.webSocket = null;
            Log.printMessage(true, "Chat (error): "+ error.getMessage());
        }
    }
}
