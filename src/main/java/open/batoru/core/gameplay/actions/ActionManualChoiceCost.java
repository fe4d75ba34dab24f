package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoiceCost;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;

/**
 * Choose player's cost or cost effect from combinations.
 * <p>
 * If window only has 1 option (except mandatory choice), skip it. If there are 2+ options, display the window.
 */
public class ActionManualChoiceCost extends GameAction<Integer> {

    /**
     * The window title, which the guard subclass replaces.
     */
    private final String title;

    protected final List<AbilityCostList> dataCostLists;
    private final boolean isMandatory;
    /**
     * Protected so the guard subclass can read it in its display rule.
     */
    protected boolean shouldDisableSkip;

    private boolean shouldAutoConfirm;

    public ActionManualChoiceCost(List<AbilityCostList> dataCostLists) {
        this(dataCostLists, false, false);
    }

    public ActionManualChoiceCost(List<AbilityCostList> dataCostLists, boolean isMandatory, boolean shouldDisableSkip) {
        this(LanguageParser.getString("UI_GAME_WINDOW_COST_TITLE"), dataCostLists, isMandatory, shouldDisableSkip);
    }

    protected ActionManualChoiceCost(String title, List<AbilityCostList> dataCostLists, boolean isMandatory, boolean shouldDisableSkip) {
        this.title = title;
        this.dataCostLists = dataCostLists;
        this.isMandatory = isMandatory;
        this.shouldDisableSkip = shouldDisableSkip;
    }

    /**
     * If set to <code>true</code>, a mandatory choice with payable costs is not forced to display the window.
     *
     * @param set <code>true</code> or <code>false</code>.
     * @return Self.
     */
    @Deprecated
    public ActionManualChoiceCost setShouldAutoConfirm(boolean set) {
        shouldAutoConfirm = set;
        return this;
    }

    @Override
    protected void dispatch() {
        OverlayWindowChoiceCost window = new OverlayWindowChoiceCost(title, dataCostLists, isMandatory, shouldDisableSkip);
        // if non-mandatory cost and no payable costs, complete immediately
        if (!isMandatory && window.getDataPayableCostLists().isEmpty()) {
            setAsCompleted();
            return;
        }
        window.setOnCostChosen(costId -> {
            // with a fake receiver, skipping a non-mandatory cost just closes the window
            if (Game.getCurrentGame().getFakeReceiver() != null && !isMandatory && costId == -1) {
                OverlayWindow.close(window);
                setAsCompleted();
                return;
            }
            // "lock" picking cost and assign new status in player control
            window.setLocked(true);
            Game.getCurrentGame().getPlayerControl().setLocked(true);
            try {
                // costId is an index into dataCostLists, or -1 for a skip.
                GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, String.valueOf(costId));
                Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                    // release from locking
                    Game.getCurrentGame().getPlayerControl().setLocked(false);
                    OverlayWindow.close(window);
                    getDataTable().add(costId);
                    // completed
                    setAsCompleted();
                });
                attempt.send();
            } catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });
        addWindow(window);
    }

    /**
     * Package-private so the guard subclass can replace the display rule. The cost handler must
     * already be set.
     */
    void addWindow(OverlayWindowChoiceCost window) {
        // display if mandatory with payable costs (unless auto-confirming), if there are 2+ payable costs, or with a fake receiver
        if (isMandatory && !window.getDataPayableCostLists().isEmpty() && !shouldAutoConfirm || window.getDataPayableCostLists().size() >= 2 || Game.getCurrentGame().getFakeReceiver() != null) {
            OverlayWindow.display(window);
        } else {
            // if there is one payable cost, choose it, otherwise skip
            window.getOnCostChosenHandler().handle(window.getDataPayableCostLists().size() == 1 ? window.getDataPayableCostLists().getFirst() : -1);
        }
    }
}
