package open.batoru.networking;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import open.batoru.core.Player;
import open.batoru.networking.connection.ConnectionAttempt;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;

/**
 * A class to manage one-off received packets on another thread
 * but where the token is known and corresponds to a known callback.
 *
 */
public class RedirectedReceiver {
    private final ConnectionAttempt attempt;
    private final RedirectValidator validator;
    private final RedirectHandler handler;

    @FunctionalInterface
    public interface RedirectValidator {
        /**
         * hasCustomValidator compares against this exact instance, so a separate always-true
         * lambda does not count as custom.
         */
        public static RedirectValidator CUSTOM = pp -> true;
        
        boolean check(PacketParser pp);
        
        /**
         * This expects the order id, then "!1". For order 12, "12|!1" passes and "12|!2" fails.
         */
        public static RedirectValidator ofGameAction(int orderId) {
            return pp -> pp.getDataArgsNum() >= 2
                    && pp.getDataArgument(0).equals(String.valueOf(orderId))
                    && pp.getDataArgument(1).equals("!1");
        }
        
        /**
         * Only the first argument is checked. Any further arguments are ignored.
         */
        public static RedirectValidator ofSimpleGameAction(int orderId) {
            return pp -> pp.getDataArgsNum() >= 1
                    && pp.getDataArgument(0).equals(String.valueOf(orderId));
        }
        
        /**
         * The first argument may be "!4" or the order id. If a second argument exists, it must be
         * "!1". For order 12, "!4" and "12|!1" pass, but "12|!3" fails.
         */
        public static RedirectValidator ofIdlePlayerAction(int orderId) {
            return pp -> pp.getDataArgsNum() >= 1
                    && (pp.getDataArgument(0).equals("!4") || pp.getDataArgument(0).equals(String.valueOf(orderId)))
                    && (pp.getDataArgsNum() == 1 || pp.getDataArgument(1).equals("!1"));
        }
    }
    
    @FunctionalInterface
    public static interface RedirectHandler {
        void handle(PacketParser pp);
    }
    
    /**
     * Static class to handle a packet redirect registered from the Rooms thread.<br>
     * In short, this is a class that can receive a packet from the Rooms thread while it is not the Game thread (or Connect)
     * and fire a callback back onto the JavaFX Application Thread.<br>
     * It also handles the timer aspect of the connection.
     */
    public static class RoomRedirectHandler implements RedirectHandler {
        private final ConnectionAttempt attempt;
        
        private final RedirectHandler handler;
        
        public RoomRedirectHandler(ConnectionAttempt attempt, RedirectHandler handler) {
            this.attempt = attempt;
            this.handler = handler;
            // On timeout the redirect is removed, and after the alert closes the handler receives
            // null.
            attempt.setOnConnectionTimedOut(() -> {
                // If the connection times out:
                // Stop redirecting packets
                // Alert, then run the handler without a packet
                Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());
                Platform.runLater(() -> {
                    new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_CONNECT_TIMEOUT_RETRY")).showAndWait();
                    handler.handle(null);
                });
            });
            
        }

        @Override
        public void handle(PacketParser pp) {
            // Packets with no data arguments are ignored, and the redirect stays in place.
            if (pp.getDataArgsNum() < 1) return;
            
            // Removal and marking the attempt satisfied happen on the receiving thread, before the
            // handler is queued.
            Player.getNetworkFrame().getRoomsReceiver().stopPacketRedirectByToken(attempt.getToken());
            attempt.setReceivedPacketAsSatisfying();
            
            Platform.runLater(() -> {
                // "!6" shows the update prompt, and the handler then receives null.
                if (pp.getPacketData().equals("!6")) {
                    UpdateProcedureService.showUpdatePrompt();
                    handler.handle(null);
                } else {
                    // A packet counts as success if its data is exactly "!1", its first argument
                    // is "!1", or its data does not start with "!". So "!1|x" succeeds, while "!3"
                    // makes the handler receive null.
                    boolean isSuccessful = pp.getPacketData().equals("!1")
                                            || pp.getDataArgument(0).equals("!1")
                                            || !pp.isDataResponseCode();
                    handler.handle(isSuccessful ? pp : null);
                }
            });
        }
    }
    
    public RedirectedReceiver(ConnectionAttempt attempt, RedirectValidator validator, RedirectHandler handler) {
        this.attempt = attempt;
        this.validator = validator;
        this.handler = handler;
    }

    public boolean isValidResponse(PacketParser pp) {
        // A null validator accepts every packet.
        return validator == null || validator.check(pp);
    }
    
    public boolean hasCustomValidator() {
        return validator == RedirectValidator.CUSTOM;
    }
    
    public void processResponse(PacketParser pp) {
        handler.handle(pp);
    }
    
    public void setReceivedPacketAsSatisfying() {
        // Token-only redirects have no attempt, so this does nothing for them.
        if (attempt != null) attempt.setReceivedPacketAsSatisfying();
    }
}
