/*
 * Advances the rules to the next phase and completes at once, with no animation or waiting.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;

public class ActionPhaseAdvanceEnd extends GameAction<Void> {

    @Override
    protected void dispatch() {
        Game.getCurrentGame().getGameRules().advancePhase();
        setAsCompleted();
    }
}
