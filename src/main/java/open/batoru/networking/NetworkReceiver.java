/*
 * Runs a receive loop on its own thread that reads UDP datagrams from the game server's address
 * and turns each one into a PacketParser. A packet whose token has a registered RedirectedReceiver
 * goes to that receiver's handler, and every other packet goes to the subclass's processPacket.
 * The "!7" desync packet pauses the loop until the alert on the JavaFX thread releases it. end
 * closes the socket, which makes the blocking receive fail so that run returns.
 */
package open.batoru.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.connection.HeartbeatAttempt;
import open.batoru.networking.service.GameReconnectService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * The class in charge of receiving and processing network packets on its thread.
 */
public abstract class NetworkReceiver extends Thread {

    private final DatagramSocket socket;
    private final int sendPort;
    
    private final Map<String, RedirectedReceiver> redirectedTokens = new HashMap<>();
    private HeartbeatAttempt attemptHeartbeat;

    /**
     * Constructs this receiver class.
     * @param socket - The socket which this class will read packets from
     * @param sendPort - The port to aim to send to
     */
    public NetworkReceiver(DatagramSocket socket, int sendPort) {
        // The thread is named after the local port, for example "net-receive-5000", or
        // "net-receive-fake" when no socket is given.
        super("net-receive-"+(socket != null ? socket.getLocalPort() : "fake"));
        if (socket != null) System.out.println("-> "+socket.getLocalPort());
        this.socket = socket;
        this.sendPort = sendPort;
    }

    /**
     * The heartbeat is created only here, after the thread starts, so attemptHeartbeat stays null
     * until start runs.
     */
    @Override
    public void start() {
        super.start();

        if (socket != null) {
            try {
                // A timeout of zero makes receive block with no limit, so the loop wakes only for
                // a packet or because the socket was closed.
                socket.setSoTimeout(0);
                attemptHeartbeat = new HeartbeatAttempt(this);
                attemptHeartbeat.send();
            } catch (UnknownHostException | SocketException ex) {
                Log.printMessage(ex);
            }
        }
    }

    /**
     * Does nothing if called before start or after end, because attemptHeartbeat is null then.
     */
    void attachHeartbeatPreSend(Runnable handlerRequestPreSend) {
        if (attemptHeartbeat != null) {
            attemptHeartbeat.attachOnRequestPreSend(handlerRequestPreSend);
        }
    }

    /**
     * run holds this object's monitor for its whole life, which lets wait() in the desync branch
     * release it to releaseThread.
     */
    @Override
    public synchronized void run() {
        while (true) {
            try {
                // A new 256-byte buffer each time means no bytes carry over from a previous
                // packet; longer datagrams are cut off at 256 bytes.
                byte[] buffer = new byte[256];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                // A receiver built with a null socket ends at once on its first pass.
                if (socket == null) return;
                socket.receive(packet);
                String packetAddress = packet.getAddress().getHostAddress();

                // Only packets from the game server are handled
                if (packetAddress.equals(NetConst.SV_HOST_ADDRESS)) {
                    // trim removes the zero bytes left unused in the buffer, so a 20-byte datagram
                    // yields 20 characters.
                    String packetContent = new String(buffer).trim();
                    // Packets whose content starts with "0" are handled but not logged, and
                    // RoomsReceiver prints to standard output instead of Log.
                    if (!packetContent.startsWith("0")) {
                        if (!(this instanceof RoomsReceiver)) {
                            Log.printMessage("<<< "+packetContent);
                        } else {
                            System.out.println("<<< "+packetContent);
                        }
                    }

                    // A packet with no '$' has no token and is dropped without any handling.
                    int tokenHeadEnd = packetContent.indexOf('$');
                    if (tokenHeadEnd != -1) {
                        PacketParser pp = new PacketParser(packetContent);
                        // A packet whose checksum is wrong is skipped; a packet with no '#' also
                        // lands here, because the flag keeps its default of false.
                        if (!pp.isChecksumCorrect()) continue;

                        if (pp.getDataArgument(0).equals("!7")) {
                            // Desync: show the alert and wait until it releases this thread
                            Platform.runLater(() -> showDesyncAlert(pp));

                            // Blocks until releaseThread calls notify. By then showDesyncAlert has
                            // already run end(), so the check below finds the socket closed and
                            // returns.
                            try { wait(); }
                            catch (InterruptedException ex) {
                                Log.printMessage(true, "Warning: Interrupt attempt in NetworkReceiver thread.");
                            }
                            if (socket.isClosed()) return;
                        }

                        // The token is the packet text before '$'.
                        RedirectedReceiver redirectedReceiver = redirectedTokens.get(pp.getPacketDataToken());
                        if (redirectedReceiver == null) {
                            processPacket(pp);
                            continue;
                        }
                        if (redirectedReceiver.isValidResponse(pp)) {
                            // With a built-in validator, the redirect is one-shot: it is removed,
                            // its attempt is marked satisfied, and the handler runs on the JavaFX
                            // thread. With the CUSTOM validator, the redirect stays registered,
                            // and the handler runs on this thread for every packet that carries
                            // the token.
                            if (!redirectedReceiver.hasCustomValidator()) {
                                stopPacketRedirectByToken(pp.getPacketDataToken());
                                redirectedReceiver.setReceivedPacketAsSatisfying();
                                Platform.runLater(() -> redirectedReceiver.processResponse(pp));
                            } else {
                                redirectedReceiver.processResponse(pp);
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // end() closes the socket, so the receive fails with an exception, and the loop
                // stops here instead of logging it.
                if (socket.isClosed()) return;
                System.err.println(ex.getMessage());
            }
        }
    }
    
    /**
     * notify must be called while holding the monitor; wait() in run has released it, so the
     * JavaFX thread can acquire it here.
     */
    private synchronized void releaseThread() {
        notify();
    }

    public final void setPacketRedirect(ConnectionAttempt attempt, RedirectedReceiver.RedirectValidator validator, RedirectedReceiver.RedirectHandler handler) {
        // Redirects built from a ConnectionAttempt listen on its token with "X" appended, for
        // example token "ab" becomes "abX".
        setPacketRedirectByToken(attempt.getToken()+"X", attempt, validator, handler);
    }
    
    public final void setCustomPacketRedirect(ConnectionAttempt attempt, RedirectedReceiver.RedirectHandler handler) {
        setPacketRedirectByToken(attempt.getToken()+"X", attempt, RedirectedReceiver.RedirectValidator.CUSTOM, handler);
    }
    
    public final void setCustomPacketRedirectByToken(String token, RedirectedReceiver.RedirectHandler handler) {
        setPacketRedirectByToken(token, null, RedirectedReceiver.RedirectValidator.CUSTOM, handler);
    }
    
    public void setPacketRedirectByToken(String token, ConnectionAttempt attempt, RedirectedReceiver.RedirectValidator validator, RedirectedReceiver.RedirectHandler handler) {
        // A new redirect replaces any earlier one on the same token, and the earlier one's attempt
        // is marked satisfied.
        RedirectedReceiver oldReceiver = redirectedTokens.put(token, new RedirectedReceiver(attempt, validator, handler));
        if (oldReceiver != null) oldReceiver.setReceivedPacketAsSatisfying();
    }

    public void stopPacketRedirectByToken(String token) {
        redirectedTokens.remove(token);
    }

    protected abstract void processPacket(PacketParser pp);

    public DatagramSocket getSocket() {
        return socket;
    }

    public int getSendPort() {
        return sendPort;
    }
    
    /**
     * Closing the socket is what actually stops the loop, since a blocked receive ignores
     * interrupt.
     */
    public void end() {
        interrupt();
        if (attemptHeartbeat != null) {
            attemptHeartbeat.setReceivedPacketAsSatisfying();
            attemptHeartbeat = null;
        }
        if (socket != null) socket.close();
    }

    private void showDesyncAlert(PacketParser pp) {
        // For data "!7|12|Foo", orderId is 12 and serverAction is "Foo", which is compared with
        // the client's queued action 12.
        int orderId = Integer.parseInt(pp.getDataArgument(1));
        String serverAction = pp.getDataArgument(2);
        String clientAction = Game.getCurrentGame().getActionQueue().getActionClassName(orderId);

        Log.printMessage(true, "Warning: Desync detected ("+orderId+") -> "+clientAction+" != "+serverAction);
        Alert alert = new Alert(Alert.AlertType.WARNING, LanguageParser.getString("UI_ALERT_DESYNC_EXPECTED")+" "+clientAction+"\n"
                + LanguageParser.getString("UI_ALERT_DESYNC_GOT")+" "+serverAction+"\n"
                + LanguageParser.getString("UI_ALERT_DESYNC_RECONNECT"),
                new ButtonType[]{ButtonType.YES, ButtonType.NO});
        alert.setHeaderText(LanguageParser.getString("UI_ALERT_DESYNC_HEADER"));
        alert.showAndWait().ifPresent(type -> {
            // Interrupt the connection attempt, this thread is interrupted by `end`
            UI.getTabGame().getFieldSceneOverlay().getGameControls().setWaitingServerRequest(false);
            end();
            // Release potentially `wait`ing thread
            releaseThread();

            // YES schedules the reconnect with another runLater, so it runs after this handler has
            // returned and the receiver thread has been released; any other button leaves a black
            // screen and a disconnect message.
            if (type.getButtonData() == ButtonBar.ButtonData.YES) {
                // Schedule reconnect service to happen after this thread is released!
                Platform.runLater(() -> {
                    GameReconnectService service = new GameReconnectService(Game.getCurrentGame());
                    UI.getTabGame().closeGame(false);
                    service.start();
                });
            } else {
                UI.getTabGame().getFieldSceneOverlay().showBlackScreen(true);
                UI.getTabGame().getFieldSceneOverlay().showGameMessage("   "+LanguageParser.getString("UI_GAME_MESSAGE_DISCONNECT_INTERRUPT"), false);
            }
        });
    }
}
