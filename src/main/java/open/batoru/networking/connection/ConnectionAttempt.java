/*
 * Sends one UDP message to the game server and then, depending on ReceiveType, closes the socket,
 * waits for a reply, or resends on a timer. Subclasses fix the token, port and receive mode in
 * their constructors and set the payload with setData; callers then invoke send. Each packet is
 * framed as token, '$', the MD5 hex checksum of the payload, '#', then the payload. Replies are
 * parsed by PacketParser and passed to handlerReceived, while handlerTimedOut runs when retries
 * run out.
 */
package open.batoru.networking.connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import open.batoru.Log;
import open.batoru.networking.NetConst;
import open.batoru.networking.PacketParser;
import open.batoru.networking.UtilHash;

public abstract class ConnectionAttempt {
    @FunctionalInterface
    public interface OnConnectionReceivedHandler {
        void handle(PacketParser packetData);
    }

    /**
     * NONE closes the socket after sending. RELIABLE blocks for a reply and resends on timeout.
     * RELIABLE_REQUEST resends on a timer until marked satisfying. RELIABLE_REQUEST_TIMEOUT does
     * the same but gives up after receiveMaxRetries ticks.
     */
    public enum ReceiveType {
        NONE,
        RELIABLE,
        RELIABLE_REQUEST,
        RELIABLE_REQUEST_TIMEOUT
    }

    private final String token;

    private String data = "";

    private ReceiveType receiveType = ReceiveType.NONE;
    /**
     * Resend period in milliseconds for the two request modes.
     */
    private int receiveRequestTime = 1000;
    private String receiveExpectedToken;
    /**
     * One shared count for timer ticks, receive timeouts and bad checksums. It is never reset, so
     * all three draw on the same budget.
     */
    private int receiveRetries;
    private int receiveMaxRetries = 10;
    private boolean isReceiveSatisfying;
    private Timer receiveRequestTimer;

    private final DatagramSocket socket;
    /**
     * Resolved while the object is built, which is why both constructors declare
     * UnknownHostException.
     */
    private final InetAddress address = InetAddress.getByName(NetConst.SV_HOST_ADDRESS);
    private final int sendPort;

    private OnConnectionReceivedHandler handlerReceived;
    private Runnable handlerTimedOut;
    private Runnable handlerRequestPreSend;

    public ConnectionAttempt(String token, int sendPort) throws SocketException, UnknownHostException {
        this(new DatagramSocket(), token, sendPort);
    }

    public ConnectionAttempt(DatagramSocket socket, String token, int sendPort) throws UnknownHostException {
        this.token = token;
        this.socket = socket;
        this.sendPort = sendPort;
    }

    public final void setData(String data) {
        this.data = data != null ? data : "";
    }

    public final void setOnConnectionReceived(OnConnectionReceivedHandler handlerReceived) {
        this.handlerReceived = handlerReceived;
    }

    public final void setOnConnectionTimedOut(Runnable handlerTimeOut) {
        this.handlerTimedOut = handlerTimeOut;
    }

    public final void setOnRequestPreSend(Runnable handlerRequestPreSend) {
        this.handlerRequestPreSend = handlerRequestPreSend;
    }

    public final void setReceive(ReceiveType receiveType) {
        this.receiveType = receiveType;
    }

    public final void setReceiveExpectedToken(String token) {
        this.receiveExpectedToken = token;
    }

    public final void setReceiveRequestPeriod(int period) {
        var oldPeriod = this.receiveRequestTime;
        this.receiveRequestTime = period;
        // Restarts a running resend timer only when the period actually changes. Before send has
        // started no timer exists, so the value is just stored.
        if (oldPeriod > 0 && period != oldPeriod && (receiveType == ReceiveType.RELIABLE_REQUEST || receiveType == ReceiveType.RELIABLE_REQUEST_TIMEOUT) && receiveRequestTimer != null)
            request();
    }

    @Deprecated
    public final void setReceiveMaxRetries(int num) {
        this.receiveMaxRetries = num;
    }

    /**
     * The resend timer checks this flag on each tick and cancels itself once it is set.
     */
    public void setReceivedPacketAsSatisfying() {
        this.isReceiveSatisfying = true;
    }

    public String getToken() {
        return token;
    }

    public void send() {
        // A missing socket or a failed send ends here, without closing the socket or starting any
        // wait.
        if (!internalSend())
            return;
        if (receiveType == ReceiveType.NONE)
            socket.close();
        else if (receiveType == ReceiveType.RELIABLE_REQUEST || receiveType == ReceiveType.RELIABLE_REQUEST_TIMEOUT)
            request();
        else
            receive();
    }

    private boolean internalSend() {
        if (socket == null)
            return false;

        // The hook runs before the empty check, so it can supply the payload just in time. With no
        // payload nothing is sent, yet true is returned, so a request timer still starts.
        if (handlerRequestPreSend != null)
            handlerRequestPreSend.run();

        if (data.isEmpty())
            return true;

        // For example, token L with payload p gives L$, then 32 hex digits, then #, then p, all
        // encoded as UTF-8.
        var packetContent = token + "$" + UtilHash.generateChecksum(data) + "#" + data;
        var buffer = packetContent.getBytes(StandardCharsets.UTF_8);
        var packet = new DatagramPacket(buffer, buffer.length, address, sendPort);
        try {
            socket.send(packet);
            return true;
        } catch (IOException ex) {
            Log.printMessage(true, ex.getMessage());
            return false;
        }
    }

    private void request() {
        if (receiveRequestTimer != null)
            receiveRequestTimer.cancel();

        // A daemon timer, so it does not keep the JVM alive. The first resend comes one period
        // after the initial send.
        receiveRequestTimer = new Timer(true);
        receiveRequestTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isReceiveSatisfying || socket == null || socket.isClosed()) {
                    receiveRequestTimer.cancel();
                    return;
                }

                // With the defaults of 1000 ms and 10 retries, ticks 1 to 9 resend, and tick 10 at
                // about 10 s runs the timeout handler.
                if (receiveType == ReceiveType.RELIABLE_REQUEST_TIMEOUT && ++receiveRetries >= receiveMaxRetries) {
                    if (handlerTimedOut != null)
                        handlerTimedOut.run();
                    isReceiveSatisfying = true;
                    receiveRequestTimer.cancel();
                    return;
                }

                internalSend();
            }
        }, receiveRequestTime, receiveRequestTime);
    }

    private void receive() {
        try {
            // Each wait lasts at most one second, and a reply longer than 256 bytes is cut to the
            // buffer size.
            socket.setSoTimeout(1000);
            var buffer = new byte[256];
            var packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Packets from any other host are dropped without a retry or a handler call.
            if (!packet.getAddress().equals(address))
                return;

            // trim removes the zero bytes left in the unused part of the buffer.
            var receivedPacketParser = new PacketParser(new String(buffer).trim());
            // A corrupted reply counts as a retry and repeats the whole send, which then waits
            // again.
            if (!receivedPacketParser.isChecksumCorrect()) {
                receiveRetries++;
                send();
                return;
            }
            // With no expected token, any valid reply is handled. Otherwise a reply with another
            // token is ignored, without a retry.
            if (receiveExpectedToken == null || receiveExpectedToken.isEmpty() || receivedPacketParser.getPacketDataToken().equals(receiveExpectedToken)) {
                if (handlerReceived != null)
                    handlerReceived.handle(receivedPacketParser);
            }
        } catch (SocketTimeoutException ex) {
            // With 10 retries, timeouts 1 to 9 each resend, and the tenth closes the socket and
            // reports the timeout.
            if (++receiveRetries < receiveMaxRetries) {
                send();
            } else {
                socket.close();
                if (handlerTimedOut != null)
                    handlerTimedOut.run();
            }
        } catch (IOException ex) {
            Log.printMessage(true, ex.getMessage());
        }
    }

    public final DatagramSocket getSocket() {
        return this.socket;
    }

    public final InetAddress getHostAddress() {
        return this.address;
    }

    public static int utilGetHeaderLength(String token) {
        // For token DK, this is 2 + 2 + 32 = 36 characters.
        return (token + "$#").length() + 32; // 32 is hash string length
    }
}
