/*
 * Shows one short-lived coloured text alert centred near the bottom of the game's field overlay.
 * The two static fields track the single alert that is still animating, so each new call stops
 * that animation and removes its text before adding its own. When an animation finishes on its
 * own, its handler removes the text and clears both fields. No alert is shown at all while the
 * current game has a fake receiver.
 */
package open.batoru.game.overlay;

import javafx.animation.SequentialTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Game;
import open.batoru.game.animations.AnimationTextShrink;
import open.batoru.game.animations.AnimationWait;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayAlertMessage {

    private static SequentialTransition seqAniCurrentAlert;
    private static Text textCurrentAlert;

    /**
     * Defaults to khaki text and a hold time of 200.
     */
    public static void show(String message) {
        show(message, Color.KHAKI);
    }

    public static void show(String message, Color color) {
        show(message, color, 200);
    }

    public static void show(String message, Color color, int holdTime) {
        // A game with a fake receiver skips alerts entirely, so there is no text to add and no
        // animation to start.
        if (Game.getCurrentGame().getFakeReceiver() != null) {
            return;
        }

        // Stopping a JavaFX transition does not run its onFinished handler, so the old text has to
        // be removed here or it would stay on screen.
        if (seqAniCurrentAlert != null) {
            seqAniCurrentAlert.stop();
            UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().remove(textCurrentAlert);
        }

        Text text = new Text(message);
        text.setTextAlignment(TextAlignment.CENTER);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 32));
        text.setFill(color);
        StackPane.setAlignment(text, Pos.BOTTOM_CENTER);
        StackPane.setMargin(text, new Insets(0, 0, 160, 0));
        UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().add(text);

        // The text first plays its shrink animation and then waits for holdTime before the finish
        // handler removes it.
        SequentialTransition seqAni = new SequentialTransition();
        AnimationTextShrink aniShrink = new AnimationTextShrink(text);
        AnimationWait aniWait = new AnimationWait(holdTime);
        seqAni.getChildren().addAll(aniShrink, aniWait);
        seqAni.setOnFinished(e -> {
            UI.getTabGame().getFieldSceneOverlay().getRootNode().getChildren().remove(text);
            textCurrentAlert = null;
            seqAniCurrentAlert = null;
        });
        seqAni.play();

        // These are set after play() so the next call can find and replace this alert.
        textCurrentAlert = text;
        seqAniCurrentAlert = seqAni;
    }
}
