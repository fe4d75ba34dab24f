/*
 * Shrinks a text node once, from full size to 70% on both axes, over 200 ms with an ease-out
 * curve; the scale is not restored afterwards.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class AnimationTextShrink extends Transition {
    private final Text text;

    private static final int DURATION = 200;

    public AnimationTextShrink(Text text){
        setCycleDuration(Duration.millis(DURATION));
        setInterpolator(Interpolator.EASE_OUT);

        this.text = text;
    }

    @Override
    protected void interpolate(double frac){
        // At frac 1 this gives 1.0 - 0.3 = 0.7.
        text.setScaleX(1.0 - (0.3 * frac));
        text.setScaleY(1.0 - (0.3 * frac));
    }
}
