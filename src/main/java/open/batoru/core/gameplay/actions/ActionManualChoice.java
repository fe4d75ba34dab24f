/*
 * Shows a window of text options and returns the number of the button the player picked, once the
 * server acknowledges it. dispatch builds the window. addButtonChoiceActions gives each option
 * button a handler that locks the UI and sends a "PLCH" packet with that number. On the redirected
 * reply, the handler unlocks, closes the window, stores the number and completes. Subclasses reuse
 * addButtonChoiceActions and getOptionsList with their own windows.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowChoice;
import open.batoru.networking.RedirectedReceiver;
import open.batoru.networking.connection.GameSendActionAttempt;

public class ActionManualChoice extends GameAction<Integer> {

    private String titleWindow;
    private final Ability sourceAbility;

    private final List<String> listOptions = new ArrayList<>();

    /**
     * Set by lockOptions, which must be called before dispatch to reach the window.
     */
    private boolean shouldLockOptions;

    public ActionManualChoice(Ability sourceAbility) {
        this.sourceAbility = sourceAbility;
    }

    public ActionManualChoice(Ability sourceAbility, String titleWindow) {
        this(sourceAbility);
        this.titleWindow = titleWindow;
    }

    public ActionManualChoice(Ability sourceAbility, String... options) {
        this(sourceAbility);
        titleWindow = "";
        listOptions.addAll(List.of(options));
    }

    public void lockOptions() {
        shouldLockOptions = true;
    }

    @Override
    protected void dispatch() {
        OverlayWindowChoice window = new OverlayWindowChoice(titleWindow, sourceAbility, listOptions);
        if (shouldLockOptions) {
            window.lockOptions();
        }
        window.setAlias("choice");
        addButtonChoiceActions(window);
        OverlayWindow.display(window);
    }

    protected final void addButtonChoiceActions(OverlayWindow window) {
        // The loop starts at 1, so button 0 gets no handler here. With buttons 0 to 3, buttons 1,
        // 2 and 3 send "1", "2" and "3".
        for (int i = 1; i < window.getTotalButtons(); i++) {
            // Copied so the lambda captures each button's own number rather than the loop
            // variable.
            int index = i;
            window.getButton(i).setOnAction(e -> {
                // The window and player control stay locked until the reply arrives, so no second
                // pick can be sent meanwhile.
                window.setLocked(true);
                Game.getCurrentGame().getPlayerControl().setLocked(true);
                try {
                    GameSendActionAttempt attempt = new GameSendActionAttempt("PLCH", this, String.valueOf(index));
                    // The redirect is registered before send, and the order id matches the reply
                    // to this action.
                    Player.getNetworkFrame().getGameReceiver().setPacketRedirect(attempt, RedirectedReceiver.RedirectValidator.ofGameAction(getOrderId()), pp -> {
                        Game.getCurrentGame().getPlayerControl().setLocked(false);
                        OverlayWindow.close(window);
                        getDataTable().add(index);
                        // completed
                        setAsCompleted();
                    });
                    attempt.send();
                } catch (UnknownHostException ex) {
                    Log.printMessage(ex);
                }
            });
        }
    }

    protected final List<String> getOptionsList() {
        return listOptions;
    }
}
