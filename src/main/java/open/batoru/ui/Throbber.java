/*
 * Spinner pane: a padded, top-centred image that a timeline turns by 30 degrees every 83 ms,
 * repeating until stopped. Twelve steps make a full turn, about one second (12 × 83 = 996 ms).
 */
package open.batoru.ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import open.batoru.ImageCache;

public class Throbber extends StackPane {

    private final Timeline aniRotate;

    public Throbber() {
        this.setPadding(new Insets(10.0));
        this.setAlignment(Pos.TOP_CENTER);
        ImageView image = new ImageView(ImageCache.THROBBER);
        this.getChildren().add(image);
        aniRotate = new Timeline(new KeyFrame(Duration.millis(83.0), e -> {
            // The angle accumulates and is not reset on stop, so playing again resumes from the
            // current angle.
            image.setRotate(image.getRotate() + 30.0);
        }, new KeyValue[0]));
        aniRotate.setCycleCount(Timeline.INDEFINITE);
    }

    public void playAnimation() {
        aniRotate.play();
    }

    public void stopAnimation() {
        aniRotate.stop();
    }
}
