package open.batoru.game.animations.tracker;

import java.util.ArrayList;

import javafx.animation.Transition;

/**
 * Counts finished TrackableAnimations against countMax and runs handlers. Also keeps one static
 * list of running transitions so every animation in the game can be stopped at once.
 */
public class AnimationTracker {

    /**
     * List of all running animations in the game, regardless of {@link AnimationTracker} context.
     */
    private final static ArrayList<Transition> listRunningAnimations = new ArrayList<>();

    /**
     * Handler to be run after all associated animations have finished.
     */
    private Runnable handlerAllFinished;

    /**
     * Handler to be run when any associated animation has finished.
     */
    private TrackableAnimationHandler handlerFinished;

    private int countFinished;
    private int countMax;

    /**
     * Creates a new animation tracker which can track the completion of animations.
     *
     * @param countMax If non-zero, total countMax of animations to be tracked and associated with this tracker.
     */
    public AnimationTracker(int countMax) {
        this.countMax = countMax;
    }

    public void setMaxCount(int countMax) {
        this.countMax = countMax;
        // Nothing is left to count when the maximum is zero or less, so the all-finished handler
        // runs at once. The constructor does not do this.
        if (handlerAllFinished != null && countMax <= 0) handlerAllFinished.run();
    }

    public int getMaxCount() {
        return countMax;
    }

    public int getFinishedCount() {
        return countFinished;
    }

    protected void countFinished(TrackableAnimation ani) {
        countFinished++;
        if (handlerFinished != null)
            handlerFinished.handle(ani);
        // Uses >=, so the all-finished handler runs again on every finish after the maximum is
        // reached. With countMax 3, the third and any fourth finish both run it.
        if (handlerAllFinished != null && countFinished >= countMax)
            handlerAllFinished.run();
    }

    public void setOnTrackerAllFinished(Runnable handler) {
        handlerAllFinished = handler;
    }

    public void setOnTrackerFinished(TrackableAnimationHandler handler) {
        handlerFinished = handler;
    }

    private static boolean isStopping = false;

    public static void addRunningAnimation(Transition transition) {
        // During stopAllRunningAnimations, TrackableAnimation.stop() calls back into
        // removeRunningAnimation. Ignoring it here keeps the list unchanged while forEach walks
        // it.
        if (isStopping)
            return;

        listRunningAnimations.add(transition);
    }

    public static void removeRunningAnimation(Transition transition) {
        if (isStopping)
            return;

        listRunningAnimations.remove(transition);
    }

    public static void stopAllRunningAnimations() {
        isStopping = true;

        listRunningAnimations.forEach(transition -> {
            // Clearing the finish handler means a tracked animation no longer reports to its
            // tracker, even if it is played again later.
            transition.setOnFinished(null);
            transition.stop();
        });
        listRunningAnimations.clear();

        isStopping = false;
    }

    @FunctionalInterface
    public interface TrackableAnimationHandler {

        void handle(TrackableAnimation animation);

    }

}
