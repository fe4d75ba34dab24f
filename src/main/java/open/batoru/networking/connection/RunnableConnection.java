/*
 * Runs one request and response exchange on whatever thread calls run(). It builds the attempt
 * from the sample handler, hooks the timeout and receive callbacks, and then sends. Each outcome
 * reaches the response handler through Platform.runLater, so handlers always run on the JavaFX
 * thread.
 */
package open.batoru.networking.connection;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javafx.application.Platform;

import open.batoru.networking.PacketParser;

/**
 * Sends the connection attempt created by the given sample handler and passes
 * the response and its status to the given handler on the FX thread.
 */
@Deprecated
public record RunnableConnection (
        SampleConnectionHandler handlerSample,
        OnResponseReceivedHandler handlerOnReceived ) implements Runnable {

    /**
     * The status of the received response from the connection.
     */
    public enum ResponseStatus {
        /**
         * Reported when building or opening the attempt throws; the socket and the parser are then
         * both null.
         */
        ERROR,
        /**
         * Reported from the attempt's timeout callback, with a null parser.
         */
        TIMEOUT,
        INVALID,
        SUCCESS
    }
    
    @FunctionalInterface
    public interface SampleConnectionHandler {
        ConnectionAttempt getConnection() throws SocketException, UnknownHostException;
    }
    
    @FunctionalInterface
    public interface OnResponseReceivedHandler {
        void handle(DatagramSocket socketReceiver, PacketParser pp, ResponseStatus status);
    }
    
    @Override
    public void run() {
        try {
            // If this throws, no callbacks are registered, and the catch block reports ERROR
            // instead.
            ConnectionAttempt attempt = handlerSample.getConnection();
            attempt.setOnConnectionTimedOut(() -> {
                // The attempt's socket is passed even on timeout, so the handler still receives
                // it.
                callHandler(attempt.getSocket(), null, ResponseStatus.TIMEOUT);
            });
            attempt.setOnConnectionReceived(pp -> {
                // The result is INVALID only when the packet is a response code and neither the
                // whole data nor its first argument equals "!1". For example, a response-code
                // packet with data "!1" counts as SUCCESS, and so does any packet that is not a
                // response code.
                callHandler(attempt.getSocket(), pp,
                        !pp.getPacketData().equals("!1") &&
                        !pp.getDataArgument(0).equals("!1") &&
                        pp.isDataResponseCode() ?
                                ResponseStatus.INVALID :
                                ResponseStatus.SUCCESS);
            });
            attempt.send();
        } catch (SocketException | UnknownHostException ex) {
            System.err.println(ex.getMessage());
            callHandler(null, null, ResponseStatus.ERROR);
        }
    }
    
    /**
     * Moves the handler call onto the JavaFX thread, whichever thread reports the result.
     */
    private void callHandler(DatagramSocket socketReceiver, PacketParser pp, ResponseStatus status) {
        Platform.runLater(() -> {
            handlerOnReceived.handle(socketReceiver, pp, status);
        });
    }
}
