/*
 * Asks the local player for a number in a free-choice window and sends it as a "PLCH" packet. When
 * the redirected reply for this action's order id arrives, it unlocks player control, closes the
 * window and completes with the chosen number as its result.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowFreeChoiceNumber;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionManualFreeChoiceNumber extends GameAction<Integer> {
    /**
     * The step and the negative-value flag are passed straight to the window.
     */
    private final int buttonStep;
    private final boolean allowNegativeValues;

    public ActionManualFreeChoiceNumber(int buttonStep, boolean allowNegativeValues) {
        this.buttonStep = buttonStep;
        this.allowNegativeValues = allowNegativeValues;
    }

    @Override
    protected void dispatch() {
        OverlayWindowFreeChoiceNumber window = new OverlayWindowFreeChoiceNumber(buttonStep, allowNegativeValues);

        window.getConfirmButton().setOnAction(event -> {
            window.setLocked(true);

            // The number is read once at confirm, so the result added later is exactly the value
            // that was sent.
            final int number = window.getChosenNumber();
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, String.valueOf(number));
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt,
                        RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                            // Player control is unlocked before the window closes and the action
                            // completes.
                            Game.getCurrentGame().getPlayerControl().setLocked(false);
                            OverlayWindow.close(window);
                            getDataTable().add(number);
                            setAsCompleted();
                        }
                );
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        OverlayWindow.display(window);
    }
}
