/*
 * Spins only the first node of a spinner about its Z axis, one full turn per cycle of the given
 * length in milliseconds and in the given direction, after shifting the spinner by offsetZ in
 * setSpinner.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.util.Duration;

import open.batoru.game.FieldZoneSpinner;

public class AnimationSpinnerRotateSingle extends AnimationSpinnerRotate {
    private FieldZoneSpinner spinner;

    private final int offsetZ;
    private final int directionMulti;

    public AnimationSpinnerRotateSingle(int speed, int offsetZ){
        this(speed, offsetZ, SpinDirection.COUNTER_CLOCKWISE);
    }

    public AnimationSpinnerRotateSingle(int speed, int offsetZ, SpinDirection spinDirection){
        setCycleDuration(Duration.millis(speed));
        setCycleCount(INDEFINITE);
        setInterpolator(Interpolator.LINEAR);

        this.offsetZ = offsetZ;
        // 1 turns counter-clockwise and -1 turns clockwise.
        directionMulti = spinDirection == SpinDirection.COUNTER_CLOCKWISE ? 1: -1;
    }

    @Override
    public void setSpinner(FieldZoneSpinner spinner){
        this.spinner = spinner;
        spinner.setTranslateZ(offsetZ);
    }

    @Override
    protected void interpolate(double frac){
        // The other nodes are left untouched, and an empty node list makes getFirst throw
        // NoSuchElementException. For example, clockwise at frac 0.5 sets the rotation to -180.
        spinner.getListSpinNodes().getFirst().setRotateZ(directionMulti *(360 * frac));
    }
}
