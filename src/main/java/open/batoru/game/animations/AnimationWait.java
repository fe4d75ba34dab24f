/*
 * Acts as a timed pause: it runs for the given number of milliseconds and changes nothing on each
 * frame.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;

import open.batoru.game.animations.tracker.TrackableAnimation;

public class AnimationWait extends TrackableAnimation{

    public AnimationWait(int duration){
        setStaticCycleDuration(duration);
        setInterpolator(Interpolator.LINEAR);
    }

    protected void interpolate(double frac){

    }
}
