/*
 * Slides a banner holding a line of text leftwards across the field overlay, then removes it. Each
 * call to play builds the banner: a black 500 by 40 panel with the bold text, inside a group
 * placed half the overlay width plus 250 to the right. Two slide steps then run in sequence
 * through the parent transition and share its tracker. Each step moves the group left by that same
 * distance, and the second starts after a 250 ms delay. The second step's finish handler takes the
 * group off the overlay.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.layout.Border;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class AnimationTextSlide extends TrackableSequentialTransition {

    private final Group group;
    private final Text text;

    private final String textString;
    private final Color color;
    private final Border border;
    /**
     * Holds the overlay width read in play; the slide steps use it for their travel distance.
     */
    private double width;

    private final int duration;

    public AnimationTextSlide(String textString){
        // Defaults to khaki text and border, with 125 ms for each slide step.
        this(textString, Color.KHAKI, UIConst.Style.BORDER_KHAKI, 125);
    }

    public AnimationTextSlide(String textString, Color color, Border border, int duration){
        super(new AnimationTracker(2));
        group = new Group();
        text = new Text();

        this.textString = textString;
        this.color = color;
        this.border = border;

        this.duration = duration;
    }

    @Override
    public void play(){
        width = UI.getTabGame().getFieldSceneOverlay().getRootNode().getWidth();

        StackPane node = new StackPane();
        node.setBackground(UIConst.Style.BACKGROUND_BLACK);
        node.setBorder(border);
        // The max size is set equal to the min, so the panel stays exactly 500 by 40 whatever its
        // parent offers.
        node.setMinSize(500, 40);
        node.setMaxSize(node.getMinWidth(), node.getMinHeight());
        node.setPadding(new Insets(10));

        text.setText(textString);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 24));
        text.setFill(color);
        node.getChildren().add(text);

        group.setMouseTransparent(true);
        group.getChildren().add(node);
        group.setTranslateX(UI.getTabGame().getFieldSceneOverlay().getRootNode().getWidth() / 2 + 250);
        // addFirst puts the banner at index 0, so children added after it are drawn over it.
        UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().addFirst(group);

        StackPane.setAlignment(node, Pos.CENTER_RIGHT);

        AnimationSlide aniSlide1 = new AnimationSlide();
        AnimationSlide aniSlide2 = new AnimationSlide();
        aniSlide2.setDelay(250);

        aniSlide1.setAnimationTracker(tracker);
        aniSlide2.setAnimationTracker(tracker);

        // The steps are appended each time play runs.
        getAnimationList().add(aniSlide1);
        getAnimationList().add(aniSlide2);

        // The handler is on the second step so the group stays until it has slid the whole way.
        aniSlide2.setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().remove(group));

        super.play();
    }

    private class AnimationSlide extends TrackableAnimation {

        private double startX;

        public AnimationSlide(){
            setStaticCycleDuration(duration);
            setInterpolator(Interpolator.LINEAR);
        }

        @Override
        public void play(){
            // Start X is read when the step starts, not when it is built, so the second step
            // continues from where the first left off. With width 1200 the group starts at 850,
            // reaches 0 after the first step and -850 after the second.
            startX = group.getTranslateX();

            super.play();
        }

        protected void interpolate(double frac){
            // Every step travels the same distance: half the width plus the 250 offset used in
            // play.
            group.setTranslateX(startX - ((width / 2 + 250) * frac));
        }
    }
}
