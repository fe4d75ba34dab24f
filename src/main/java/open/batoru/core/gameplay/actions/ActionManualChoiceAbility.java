/*
 * Lets the player pick one ability from a list and returns the chosen id after the server
 * acknowledges it. The chosen-ability handler uses the same pattern as the other manual choices:
 * lock the window and player control, send "PLCH" with the id, then unlock, close, store the id
 * and complete on the redirected reply. Barrier-only lists can be resolved without showing the
 * window.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.stock.StockPlayerAbilityLRIGBarrier;
import open.batoru.data.ability.stock.StockPlayerAbilitySIGNIBarrier;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectUseOverride;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionManualChoiceAbility extends GameAction<Integer> {

    /**
     * Marker value for a skipped ability choice.
     */
    public static final int ABILITY_CHOICE_SKIPPED = -1;

    private final List<Ability> listAbilities;
    private final boolean allowSkip;

    public ActionManualChoiceAbility(List<Ability> listAbilities, boolean allowSkip) {
        this.listAbilities = listAbilities;
        this.allowSkip = allowSkip;
    }

    @Override
    protected void dispatch() {
        OverlayWindowEffectUseOverride window = new OverlayWindowEffectUseOverride(listAbilities, allowSkip);
        // Used both by the window and directly by the barrier shortcut below, so either path sends
        // the same packet.
        window.setOnAbilityChosen(arrayId -> {
            // "lock" picking ability and assign new status in player control
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().setLocked(true);
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, String.valueOf(arrayId));
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    // release from locking
                    Game.getCurrentGame().getPlayerControl().setLocked(false);
                    OverlayWindow.close(window);
                    getDataTable().add(arrayId);
                    // finish
                    setAsCompleted();
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        // choose the first ability without a window if all abilities are barriers
        if (!allowSkip && Game.getCurrentGame().getFakeReceiver() == null && (listAbilities.stream().allMatch(a -> a.getSourceStockAbility() instanceof StockPlayerAbilityLRIGBarrier)
                || listAbilities.stream().allMatch(a -> a.getSourceStockAbility() instanceof StockPlayerAbilitySIGNIBarrier))) {
            // Calling the handler with 0 still goes through the server round trip. For example,
            // three LRIG barrier abilities with skipping disallowed and no fake receiver pick id 0
            // with no window. A mix of one LRIG and one SIGNI barrier matches neither check, so
            // the window is shown.
            window.getOnAbilityChosenHandler().handle(0);
        } else {
            OverlayWindow.display(window);
        }
    }
}
