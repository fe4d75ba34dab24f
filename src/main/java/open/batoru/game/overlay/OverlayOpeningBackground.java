/*
 * Draws a white-outlined, unfilled rectangle in the pane and, once playAnimation is called, grows
 * it from zero to the pane's full size every 500 ms in an endless loop. A resize restarts the
 * growth from zero, and stopAnimation halts the loop and detaches the resize listener.
 */
package open.batoru.game.overlay;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class OverlayOpeningBackground extends StackPane {

    private final Rectangle rectangle = new Rectangle();
    private AnimationGrow aniGrow;
    private ChangeListener<Number> listener;

    public OverlayOpeningBackground() {
        this.rectangle.setStroke(Color.WHITE);
        this.rectangle.setFill(Color.TRANSPARENT);
        this.rectangle.setStrokeWidth(2);

        this.getChildren().add(this.rectangle);
    }

    public void playAnimation() {
        this.aniGrow = new AnimationGrow(this.rectangle, this);
        // -1 is the value of Animation.INDEFINITE, so the growth repeats until stopAnimation is
        // called.
        this.aniGrow.setCycleCount(-1);
        this.aniGrow.play();

        // Restart the animation whenever the pane is resized
        this.listener = (ov, oldValue, newValue) -> aniGrow.playFromStart();

        this.widthProperty().addListener(this.listener);
        this.heightProperty().addListener(this.listener);
    }

    /**
     * Relies on playAnimation having run first, since it uses the animation and listener that call
     * stored.
     */
    public void stopAnimation() {
        this.aniGrow.stop();
        this.widthProperty().removeListener(this.listener);
        this.heightProperty().removeListener(this.listener);
    }

    private static class AnimationGrow extends Transition {

        private final Rectangle rectangle;
        private final StackPane stackPane;

        public AnimationGrow(Rectangle rectangle, StackPane stackPane) {
            this.rectangle = rectangle;
            this.stackPane = stackPane;
            this.setCycleDuration(Duration.millis(500));
        }

        @Override
        protected void interpolate(double frac) {
            // The pane size is read on every frame, so the rectangle follows the current size: at
            // frac 0.5 in a 400 by 300 pane it is 200 by 150.
            this.rectangle.setWidth((this.stackPane.getWidth()) * frac);
            this.rectangle.setHeight((this.stackPane.getHeight()) * frac);
        }

    }

}
