package open.batoru.networking.connection;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import open.batoru.networking.NetworkReceiver;
import open.batoru.networking.PacketParser;

/**
 * Registers and activates a packet redirect for a specific socket using a given
 * token, and runs the given handler once when it receives a packet. If no
 * packet arrives within 10 seconds, it will stop waiting for that packet and
 * execute the handler with a null parameter instead.
 */
@Deprecated
public class TemporaryPacketRedirect {

    public enum RedirectResponseStatus {
        TIMEOUT,
        INVALID,
        SUCCESS
    }

    @FunctionalInterface
    public interface ResponseHandler {
        void handle(PacketParser pp, RedirectResponseStatus status);
    }

    private final NetworkReceiver receiver;
    private final String token;
    private final TemporaryPacketRedirect.ResponseHandler handlerOnReceived;
    /**
     * Daemon timer, so a pending timeout never keeps the JVM alive.
     */
    private final Timer timer = new Timer(true);

    public TemporaryPacketRedirect (NetworkReceiver receiver, String token, ResponseHandler handlerResponse) {
        this.receiver = receiver;
        this.token = token;
        this.handlerOnReceived = handlerResponse;
    }

    public void activate () {
        receiver.setCustomPacketRedirectByToken(token, pp -> {
            // The redirect is stopped and the timeout cancelled before handling, so the timeout
            // task does not fire after a packet was handled.
            receiver.stopPacketRedirectByToken(token);
            timer.cancel();
            Platform.runLater(() -> {
                // A response code other than "!1" is INVALID; anything else is SUCCESS.
                handlerOnReceived.handle(pp,
                        !pp.getPacketData().equals("!1") &&
                                pp.isDataResponseCode() ?
                                RedirectResponseStatus.INVALID :
                                RedirectResponseStatus.SUCCESS);
            });
        });
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiver.stopPacketRedirectByToken(token);
                Platform.runLater(() -> {
                    // A timeout passes a null parser, so handlers must check the status first.
                    handlerOnReceived.handle(null,
                            RedirectResponseStatus.TIMEOUT);
                });
            }
        }, 10_000);
    }
}
