package open.batoru.game.animations.tracker;

import open.batoru.Settings;

public class GameSpeedController {

    /**
     * A sentinel meaning the speed is read from Settings on every getMultiplier call. Matching is
     * by exact double equality.
     */
    public static final double MULTIPLIER_GET_FROM_SETTINGS = -1;
    /**
     * Scales durations to 1% (500 ms becomes 5 ms). TrackableAnimation compares against this exact
     * value to detect fast-forwarding.
     */
    public static final double MULTIPLIER_FAST_FORWARDING = 0.01;

    private double multiplier = MULTIPLIER_GET_FROM_SETTINGS;

    public double getMultiplier() {
        return multiplier == MULTIPLIER_GET_FROM_SETTINGS ? Settings.INSTANCE.getAnimationSpeed() : multiplier;
    }

    /**
     * Sets the current speed multiplier for the game during runtime.
     *
     * @param multiplier multiplier applied to animation durations;
     *                   {@link GameSpeedController#MULTIPLIER_FAST_FORWARDING}
     *                   to fast-forward; {@link GameSpeedController#MULTIPLIER_GET_FROM_SETTINGS}
     *                   to read from settings (default).
     */
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

}
