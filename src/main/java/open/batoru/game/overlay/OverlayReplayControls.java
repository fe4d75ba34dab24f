/*
 * Builds a narrow column of replay controls and wires them to the current game's action queue and
 * speed controller. A vertical slider sets the speed multiplier, a fast-forward box overrides it,
 * and a step-mode box makes each dispatched action pause the queue. Play/pause and stop buttons
 * drive the queue, and Space on the stage fires play/pause. The play/pause label doubles as the
 * record of the running state: ⏸ while running, ⏵ while paused, ⏭ in step mode. The owner must
 * call onActionDispatched for each action and must call dispose when removing the overlay, since
 * the key filter sits on the stage.
 */
package open.batoru.game.overlay;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * In-game overlay element that gives replay controls for player UI.
 * This overlay element does not contain any animations.
 * Disposable: Yes
 */
public class OverlayReplayControls extends StackPane implements Disposable {

    /**
     * These are the slider ends; the multiplier is 1.1 minus the slider value, so they give
     * multipliers 1.0 and 0.1.
     */
    private static final double ANI_SPEED_MIN = 0.1;
    private static final double ANI_SPEED_MAX = 1.0;

    private final Slider sliderGameSpeed;
    private ChangeListener<Number> listenerSlider;
    private final Button buttonPlayPause;
    private final Button buttonStop;
    private final Text textActionCounter;
    private final CheckBox checkBoxFastForwardMode;
    private final CheckBox checkBoxStepMode;
    private final int finalOrder;
    private EventHandler<KeyEvent> keyEventFilter;

    /**
     * Creates a new replay controls instance.
     *
     * @param finalOrder the final action order.
     */
    public OverlayReplayControls(int finalOrder) {
        this.finalOrder = finalOrder;
        setMaxWidth(75);
        setPickOnBounds(false);

        var boxControls = new VBox();
        boxControls.setAlignment(Pos.CENTER_LEFT);
        boxControls.setSpacing(10);
        boxControls.setPickOnBounds(false);

        // Inverts the saved animation speed into a slider position and clamps it to the range: a
        // speed of 0.6 starts at 0.5, and a speed of 0 gives 1.1, clamped to 1.0.
        this.sliderGameSpeed = new Slider(ANI_SPEED_MIN, ANI_SPEED_MAX, Math.max(ANI_SPEED_MIN,
                Math.min(ANI_SPEED_MAX, 1.1 - Settings.INSTANCE.getAnimationSpeed())));
        this.sliderGameSpeed.setShowTickLabels(true);
        this.sliderGameSpeed.setShowTickMarks(true);
        this.sliderGameSpeed.setSnapToTicks(true);
        this.sliderGameSpeed.setMinorTickCount(8);
        // Major ticks every 0.45 fall on 0.1, 0.55 and 1.0. With 8 minor ticks between them and
        // snapping on, the value moves in steps of 0.05.
        this.sliderGameSpeed.setMajorTickUnit(0.45f);
        this.sliderGameSpeed.setMinHeight(400);
        this.sliderGameSpeed.setOrientation(Orientation.VERTICAL);
        this.sliderGameSpeed.setLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Double aDouble) {
                // Only the two end ticks get a label, slower at the minimum and faster at the
                // maximum; every other tick is blank.
                return aDouble == ANI_SPEED_MIN ? LanguageParser.getString("UI_SETTINGS_SPEED_SLOWER")
                        : (aDouble == ANI_SPEED_MAX ? LanguageParser.getString("UI_SETTINGS_SPEED_FASTER") : "");
            }

            @Override
            public Double fromString(String s) {
                return null;
            }
        });

        // Kept in a field so dispose can detach it.
        this.listenerSlider = (ov, oldValue, newValue) -> adjustGameSpeed(newValue.doubleValue());
        this.sliderGameSpeed.valueProperty().addListener(this.listenerSlider);

        this.textActionCounter = new Text("0 / " + finalOrder);
        this.textActionCounter.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        this.textActionCounter.setFill(Color.WHITE);

        this.checkBoxFastForwardMode = new CheckBox("⏩");
        this.checkBoxFastForwardMode.setTextFill(Color.WHITE);
        this.checkBoxStepMode = new CheckBox(LanguageParser.getString("UI_REPLAY_STEP_MODE"));
        this.checkBoxStepMode.setTextFill(Color.WHITE);
        this.buttonPlayPause = OverlayGameControls.createButton("⏸");
        this.buttonPlayPause.setOnAction(e -> {
            // Ignore play/pause after game over screen is visible
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) {
                return;
            }

            Game.getCurrentGame().getActionQueue().togglePause();
            // In step mode the label stays ⏭, because each press lets one action through before
            // onActionDispatched pauses again.
            if (!this.checkBoxStepMode.isSelected()) {
                this.buttonPlayPause.setText(this.buttonPlayPause.getText().equals("⏸") ? "⏵" : "⏸");
            }
        });
        this.checkBoxStepMode.setOnAction(e -> {
            this.buttonPlayPause.setText(this.checkBoxStepMode.isSelected() ? "⏭" : "⏵");
        });
        this.checkBoxFastForwardMode.setOnAction(e -> {
            // Ignore fast forward mode after game over screen is visible
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) {
                return;
            }

            if (this.checkBoxFastForwardMode.isSelected()) {
                this.sliderGameSpeed.setDisable(true);
                // 0.01 is below the slider's lowest multiplier of 0.1, and the slider is disabled
                // so it cannot be dragged while this holds.
                Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01d);
            } else {
                // ⏸ means the queue is running, so firing the button pauses it and flips the label
                // to ⏵ before the slider speed returns.
                if (this.buttonPlayPause.getText().equals("⏸")) {
                    // Toggle play/pause
                    this.buttonPlayPause.fire();
                }

                this.sliderGameSpeed.setDisable(false);
                // Fast forward replaced the multiplier, so the slider's current value is applied
                // again.
                adjustGameSpeed(this.sliderGameSpeed.getValue());
            }
        });

        this.buttonStop = OverlayGameControls.createButton("⏹");
        this.buttonStop.setOnAction(e -> {
            // Ignore stop after game over screen is visible
            if (UI.getTabGame().getFieldSceneOverlay().getWinScreen() != null) {
                return;
            }

            // Both buttons are disabled so stop cannot be requested twice while waiting, and the
            // game closes only after the current action has finished.
            this.buttonPlayPause.setDisable(true);
            this.buttonStop.setDisable(true);

            Game.getCurrentGame().getActionQueue().setOnNextActionEnd(() -> {
                UI.getTabGame().closeGame(false);
            });
        });

        boxControls.getChildren().addAll(this.checkBoxFastForwardMode, this.sliderGameSpeed, this.textActionCounter,
                this.checkBoxStepMode, this.buttonPlayPause, this.buttonStop);
        getChildren().add(boxControls);

        // As a stage filter it sees Space before the focused control does. The key is consumed
        // only while the game tab is current, and firing the button runs the same handler as a
        // click, win-screen check included.
        this.keyEventFilter = e -> {
            if (e.getCode() == KeyCode.SPACE) {
                if (UI.getCurrentTab() == UI.getTabGame()) {
                    this.buttonPlayPause.fire();
                    e.consume();
                }
            }
        };
        // Registered on the stage, which outlives this pane, so dispose must remove it.
        Main.getStage().addEventFilter(KeyEvent.KEY_PRESSED, this.keyEventFilter);
    }

    private void adjustGameSpeed(double newValue) {
        // Slider 0.1 gives multiplier 1.0 and slider 1.0 gives 0.1; the higher end is the one
        // labelled faster.
        Game.getCurrentGame().getGameSpeedController().setMultiplier(1.1d - newValue);
    }

    /**
     * Called when an action is dispatched.
     * It updates the action counter and toggles pause if step mode is enabled.
     *
     * @param orderId the order id of the current action.
     */
    public void onActionDispatched(int orderId) {
        // Shows progress against the final order given at construction, for example 12 / 80.
        this.textActionCounter.setText(orderId + " / " + this.finalOrder);

        if (this.checkBoxStepMode.isSelected()) {
            // If step mode is enabled, pause the game
            // as soon as an action is dispatched.
            Game.getCurrentGame().getActionQueue().togglePause();
        }
    }

    @Override
    public void dispose() {
        // Only the handlers and the stage filter are released; the controls themselves stay in
        // place.
        this.buttonPlayPause.setOnAction(null);
        this.buttonStop.setOnAction(null);
        this.checkBoxStepMode.setOnAction(null);
        this.checkBoxFastForwardMode.setOnAction(null);
        this.sliderGameSpeed.valueProperty().removeListener(this.listenerSlider);
        this.listenerSlider = null;

        Main.getStage().removeEventFilter(KeyEvent.KEY_PRESSED, this.keyEventFilter);
        this.keyEventFilter = null;
    }

}
