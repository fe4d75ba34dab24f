package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.UIConst;

/**
 * Base class for game log elements.
 */
public abstract class LogEntry extends StackPane {
    /**
     * Non-null exactly while a status marker is shown. The marker methods use this to decide
     * whether to create, restyle or remove the marker.
     */
    private Text textOverlay;
    private Text textStacksCount;

    /**
     * Entries never grow wider than 315, whatever their parent offers.
     */
    public LogEntry() {
        setBorder(UIConst.Style.BORDER_GAME_LOG_ENTRY);
        setMaxWidth(315);
    }

    /**
     * Marks this log item with a prompt marker.
     */
    public void block() {
        updateOverlayText("❓", Color.KHAKI);
    }

    /**
     * Marks this log item with a cancel marker.
     */
    public void disable(Ability sourceAbilityRC) {
        updateOverlayText("✘", Color.RED);
    }

    /**
     * Un-marks this log item mark.
     */
    public void enable() {
        removeOverlayText();
    }

    /**
     * Updates status mark of this log item.
     *
     * @param text  status marker character
     * @param color color of the marker
     */
    private void updateOverlayText(String text, Color color) {
        // Only the first mark saves and dims the children. Later marks just restyle the existing
        // marker, so the saved opacities are never overwritten with 0.75. For example, a child at
        // 0.5 is shown at 0.75 while marked and restored to 0.5.
        if (textOverlay == null) {
            getChildren().forEach(node -> {
                // While marked, each child's userData holds its prior opacity. It must not be used
                // for anything else on these children.
                node.setUserData(node.getOpacity());
                node.setOpacity(0.75);
            });

            Text markerText = new Text(text);
            markerText.setFont(Font.font("file:fonts/Symbola-12.ttf", 84));
            markerText.setFill(color);
            markerText.setStroke(color.darker());
            markerText.setStrokeWidth(3);
            StackPane.setAlignment(markerText, Pos.CENTER);
            // The marker is added after the opacities are saved, so it is neither dimmed nor
            // restored.
            getChildren().add(markerText);
            textOverlay = markerText;
        } else {
            textOverlay.setText(text);
            textOverlay.setFill(color);
            textOverlay.setStroke(color.darker());
        }
    }

    /**
     * Removes status mark from this log item.
     */
    private void removeOverlayText() {
        // Without a marker this is a no-op, so enable() on an unmarked entry does nothing.
        if (textOverlay == null) return;

        getChildren().forEach(node -> {
            // Children added while the entry was marked have no saved value and keep their current
            // opacity.
            if (node.getUserData() != null) {
                node.setOpacity((Double) node.getUserData());
            }
        });
        getChildren().remove(textOverlay);
        textOverlay = null;
    }

    /**
     * Sets number of stacks for effect.
     *
     * @param stacks number of stacks, formatted as {@code ×%number of stacks%}
     */
    public void setStacks(int stacks) {
        // The stacks node is created on the first call only; later calls just replace its text.
        // For example, setStacks(3) shows "×3".
        if (textStacksCount != null) {
            textStacksCount.setText("×" + stacks);
        } else {
            // A full-size wrapper pane pins the count to the entry's bottom-left corner.
            StackPane node = new StackPane();
            node.setAlignment(Pos.BOTTOM_LEFT);

            textStacksCount = new Text("×" + stacks);
            textStacksCount.setFont(Font.font("file:fonts/Symbola-12.ttf", FontWeight.BOLD, 20));
            textStacksCount.setFill(Color.WHITE);
            node.getChildren().add(textStacksCount);
            getChildren().add(node);
        }
    }

    /**
     * Generates gradient-filled background {@link StackPane}.
     *
     * @param isLeft  side the gradient starts from (true = left, false = right)
     * @param isGreen color of gradient (green == own card, red == opponent card)
     * @return gradient-filled background {@link StackPane}
     */
    public static StackPane createGradientBackground(boolean isLeft, boolean isGreen) {
        StackPane containerBackground = new StackPane();
        containerBackground.setMaxWidth(51.580000000000005);
        // The gradient is horizontal in proportional coordinates: x runs 0→1 from the left or 1→0
        // from the right. It fades from 25%-alpha green or red to transparent.
        containerBackground.setBackground(new Background(new BackgroundFill(new LinearGradient(isLeft ? 0 : 1, 0,
                                                                                               isLeft ? 1 : 0, 0,
                                                                                               true, CycleMethod.NO_CYCLE,
                                                                                               new Stop(0,
                                                                                                        isGreen ? Color.rgb(
                                                                                                                0, 255,
                                                                                                                0,
                                                                                                                0.25) :
                                                                                                                Color.rgb(
                                                                                                                        255,
                                                                                                                        0,
                                                                                                                        0,
                                                                                                                        0.25)),
                                                                                               new Stop(1,
                                                                                                        Color.TRANSPARENT)),
                                                                               null, null)));
        // Anchors the narrow strip to the side the gradient starts from.
        StackPane.setAlignment(containerBackground, isLeft ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        return containerBackground;
    }

    /**
     * Creates {@link ImageView} for card image.
     *
     * @param imageSet card image code
     * @return {@link ImageView} for card image
     */
    public static ImageView createCardImage(String imageSet) {
        return OverlayWindow.createCardImage(imageSet);
    }

    /**
     * Creates {@link StackPane} for displaying card description in log element.
     *
     * @param description card description text
     * @return {@link StackPane} for displaying card description
     */
    public static StackPane createCardAbilityDescription(String description) {
        StackPane container = new StackPane();
        container.setPadding(new Insets(5));
        container.setAlignment(Pos.BOTTOM_CENTER);
        // A fixed 80 height keeps descriptions uniform. LogEntryAbility shrinks it to 70 when an
        // action line sits above.
        container.setMinHeight(80);
        container.setMaxHeight(80);

        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.LOG);
        descriptionDisplay.display(description);
        container.getChildren().add(descriptionDisplay);

        return container;
    }
}
