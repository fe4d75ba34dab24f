/*
 * Extends Transition so that each play and stop also keeps the animation in AnimationTracker's
 * global list of running animations, and scales durations by the current game's speed multiplier.
 * On play, the start handler runs first, then the animation is registered, then JavaFX starts it.
 * On finish, the animation is unregistered; then, only while a game exists, the finish handlers
 * run in the order they were added, and finally the tracker, if one is set, is told. That tracker
 * call is what drives AnimationTracker counts and sequenced playback.
 */
package open.batoru.game.animations.tracker;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.util.Duration;

import open.batoru.core.Game;

public abstract class TrackableAnimation extends Transition {

    private AnimationTracker tracker;

    /**
     * Handler to execute once {@link #play()} is called, but before the animation starts.
     */
    private Runnable handlerOnStarted;

    /**
     * List of handlers to be run when the animation has finished.
     */
    private List<Runnable> listHandlersOnFinished;

    /**
     * Creates a new custom animation.
     */
    public TrackableAnimation() {
        // The JavaFX onFinished slot is taken here, so extra finish logic must go through
        // setOnAnimationFinished; replacing onFinished would skip unregistering and tracker
        // counting. AnimationTracker.stopAllRunningAnimations clears this slot, so animations
        // stopped that way never report.
        setOnFinished(event -> internalOnAnimationFinished(event));
    }

    public void setOnAnimationStarted(Runnable handler) {
        handlerOnStarted = handler;
    }

    public void setOnAnimationFinished(Runnable handler) {
        // Created on first use; handlers add up and are never replaced or removed.
        if (listHandlersOnFinished == null) listHandlersOnFinished = new ArrayList<>();
        listHandlersOnFinished.add(handler);
    }

    @Override
    public void play() {
        if (handlerOnStarted != null)
            handlerOnStarted.run();
        AnimationTracker.addRunningAnimation(this);
        super.play();
    }

    @Override
    public void stop() {
        AnimationTracker.removeRunningAnimation(this);
        super.stop();
    }

    public void setCycleDuration(double millis) {
        // Scaled by the game speed: 300 ms at multiplier 0.5 gives 150 ms, while fast-forwarding
        // (0.01) gives 3 ms; with no current game the multiplier is 1.
        setCycleDuration(Duration.millis(millis * getGameSpeedMultiplier()));
    }

    public void setStaticCycleDuration(double millis) {
        // Ignores the speed setting, except when fast-forwarding, where the cycle collapses to 1
        // ms.
        setCycleDuration(Duration.millis(getGameSpeedMultiplier() != GameSpeedController.MULTIPLIER_FAST_FORWARDING ?
                millis : 1));
    }

    public void setDelay(double millis) {
        // When fast-forwarding, the delay is not set at all, so any delay set earlier stays.
        if (getGameSpeedMultiplier() == GameSpeedController.MULTIPLIER_FAST_FORWARDING) return;
        setDelay(Duration.millis(millis));
    }

    private double getGameSpeedMultiplier() {
        return Game.getCurrentGame() == null ? 1 : Game.getCurrentGame().getGameSpeedController().getMultiplier();
    }

    private void internalOnAnimationFinished(ActionEvent e) {
        AnimationTracker.removeRunningAnimation(this);

        // Without a current game, only the unregistering above happens; finish handlers and the
        // tracker are skipped.
        if (Game.getCurrentGame() == null) return;
        if (listHandlersOnFinished != null)
            listHandlersOnFinished.forEach(Runnable::run);
        if (tracker != null)
            tracker.countFinished(this);
    }

    public void setAnimationTracker(AnimationTracker tracker) {
        this.tracker = tracker;
    }

}
