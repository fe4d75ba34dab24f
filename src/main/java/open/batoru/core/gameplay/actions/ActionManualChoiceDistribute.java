/*
 * Lets the player split a total amount among the cards in a data table. On confirm, the window's
 * choices are exported into a "PLCH" packet. When the redirected reply arrives, the choices are
 * applied to the action's data table, the UI is unlocked and the action completes. With a single
 * card and no fake receiver, confirm fires at once and no window is shown.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.DataTable;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceDistribute;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

/**
 * Data amount distributor.
 */
public class ActionManualChoiceDistribute extends GameAction<Integer> {

    /**
     * Cards the amount is spread across. Their count decides whether the window is skipped.
     */
    private final DataTable<CardIndex> data;
    /**
     * Amount to distribute, passed unchanged to the window.
     */
    private final int total;

    public ActionManualChoiceDistribute(DataTable<CardIndex> data, int total) {
        this.data = data;
        this.total = total;
    }

    @Override
    protected void dispatch() {
        OverlayWindowChoiceDistribute window = new OverlayWindowChoiceDistribute(getSourceAbility(), data, total);
        window.getConfirmButton().setOnAction(e -> {
            // "lock" picking and assign new status in player control
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().setLocked(true);
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, window.exportChoicesAsPacketData());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    // Choices are written to the data table before unlocking, so the result is in
                    // place when the action completes.
                    window.applyChoicesToDataTable(getDataTable());
                    // release from locking
                    Game.getCurrentGame().getPlayerControl().setLocked(false);
                    OverlayWindow.close(window);
                    // completed
                    setAsCompleted();
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        // if only 1 card, confirm without displaying the window
        if (Game.getCurrentGame().getFakeReceiver() == null && data.size() == 1) {
            // fire() runs the confirm handler above, so the packet is still sent. For example, one
            // card gets the whole total with no window shown. With a fake receiver, the window is
            // always shown.
            window.getConfirmButton().fire();
        } else {
            OverlayWindow.display(window);
        }
    }
}
