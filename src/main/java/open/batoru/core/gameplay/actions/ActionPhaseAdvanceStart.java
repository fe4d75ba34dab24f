/*
 * Shows the label of the upcoming phase and starts that phase. When phase animations are enabled,
 * the start is delayed until the sliding text finishes; otherwise it happens at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.Settings;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.game.animations.AnimationTextSlide;
import open.batoru.ui.UI;

public class ActionPhaseAdvanceStart extends GameAction<Void> {

    @Override
    protected void dispatch() {
        Phase nextPhase = Game.getCurrentGame().getGameRules().getPhaseList().getNextPhase();

        UI.getTabGame().getFieldSceneOverlay().getGameControls().setCurrentPhaseText(nextPhase.getId().label);
        // The slide is skipped when the speed multiplier is exactly 0.01; both branches call
        // advanceNextPhaseStart before setAsCompleted.
        if (Settings.INSTANCE.shouldPlayPhaseAnimation() && Game.getCurrentGame().getGameSpeedController().getMultiplier() != 0.01) {
            AnimationTextSlide aniPhase = new AnimationTextSlide(nextPhase.getId().longLabel);
            aniPhase.tracker.setOnTrackerAllFinished(() -> {
                Game.getCurrentGame().getGameRules().advanceNextPhaseStart();
                setAsCompleted();
            });
            aniPhase.play();
        } else {
            Game.getCurrentGame().getGameRules().advanceNextPhaseStart();
            setAsCompleted();
        }
    }
}
