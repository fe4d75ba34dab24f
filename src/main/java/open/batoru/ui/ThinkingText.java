/*
 * Text whose thinking animation, built over this node with dotCount dots (3 by default), is
 * created on the first playAnimation and reused afterwards; stopAnimation does nothing before the
 * first play.
 */
package open.batoru.ui;

import javafx.scene.text.Text;

import open.batoru.game.animations.AnimationUITextThinking;

public class ThinkingText extends Text {
    private final int dotCount;
    private AnimationUITextThinking ani;

    public ThinkingText(String text, int dotCount) {
        super(text);
        this.dotCount = dotCount;
    }
    public ThinkingText(String text) {
        this(text, 3);
    }

    public void playAnimation() {
        if (ani == null) ani = new AnimationUITextThinking(this, dotCount);
        ani.play();
    }

    public void stopAnimation() {
        if (ani != null) ani.stop();
    }
}
