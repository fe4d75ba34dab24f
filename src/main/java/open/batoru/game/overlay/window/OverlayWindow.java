/*
 * Builds a framed overlay dialog for the game field: a title, an optional description, a content
 * box that subclasses fill, and a vertical column of buttons headed by a confirm button. The
 * static display and close methods keep a registry of shown windows keyed by alias, so an alias is
 * shown by at most one window at a time. Each shown window sits inside a WindowFrame that is
 * created lazily and attached to the field overlay's windows node. A second registry lists aliases
 * whose frames get top padding, and it is read only when a frame is first built.
 */
package open.batoru.game.overlay.window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.FX;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public abstract class OverlayWindow extends StackPane implements Disposable {

    /**
     * Windows currently registered as shown, keyed by getAlias(); display adds to it and close
     * removes from it.
     */
    private static final Map<String, OverlayWindow> displayedWindows = new HashMap<>();
    /**
     * Aliases whose WindowFrame gets a 200-unit top padding, checked once in the WindowFrame
     * constructor.
     */
    private static final Set<String> windowsWithPadding = new HashSet<>();

    private WindowFrame frame;
    private String alias;
    private boolean isInformationWindow;
    private boolean isLocked;

    /**
     * Box that subclasses fill with their own nodes; it sits below the title and description.
     */
    private final VBox content = new VBox();
    /**
     * Vertical column of buttons whose preferred height is kept by hand: each add grows it by the
     * item's height plus the vertical gap.
     */
    private final FlowPane containerButtons = new FlowPane();
    private final Button buttonConfirm;
    private Text textTitle;
    private Text textDescription;

    public OverlayWindow(String title, String description) {

        // Uses the default overlay border images for both the top and bottom edges.
        this(title, description, "border", "border2");
    }

    public OverlayWindow(String title, String description, String borderImageTop, String borderImageBottom) {

        setMaxWidth(700.0);

        var borderTop = new ImageView(ImageCache.INSTANCE.getImage("overlay/" + borderImageTop + ".png"));
        var borderBottom = new ImageView(ImageCache.INSTANCE.getImage("overlay/" + borderImageBottom + ".png"));
        // The bottom border reuses a top-style image, so it is turned upside down.
        borderBottom.setRotate(180.0);

        var container = new VBox();
        {

            container.setPadding(new Insets(25.0, 0.0, 7.0, 0.0));
            container.setAlignment(Pos.CENTER);
            container.setSpacing(10.0);
            // 660 leaves 20 units on each side inside the 700-unit maximum width set on the
            // window.
            container.setMaxWidth(660.0);
            container.setBackground(UIConst.Style.BACKGROUND_OVERLAY);
            container.setBorder(UIConst.Style.BORDER_OVERLAY);
        }

        this.content.setAlignment(Pos.CENTER);
        this.content.setSpacing(10.0);

        {
            // The title and description nodes are created only for non-empty text, so these fields
            // can stay null; later accessors check for that.
            if (title != null && !title.isEmpty()) {

                this.textTitle = new Text(title);
                this.textTitle.setTextAlignment(TextAlignment.CENTER);
                this.textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
                this.textTitle.setFill(Color.KHAKI);
                this.textTitle.setWrappingWidth(660.0);
                container.getChildren().add(textTitle);
            }

            if (description != null && !description.isEmpty()) {

                this.textDescription = new Text(description);
                this.textDescription.setTextAlignment(TextAlignment.CENTER);
                this.textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
                this.textDescription.setFill(Color.WHITE);
                this.textDescription.setWrappingWidth(660.0);
                container.getChildren().add(textDescription);
            }

            container.getChildren().add(content);
        }

        {
            this.containerButtons.setAlignment(Pos.TOP_CENTER);
            this.containerButtons.setOrientation(Orientation.VERTICAL);
            this.containerButtons.setColumnHalignment(HPos.CENTER);
            this.containerButtons.setVgap(10.0);
            this.containerButtons.setHgap(10.0);
            // Starts at zero so that addButton's running sum gives the exact height: with only the
            // confirm button it becomes 28 + 10 = 38.
            this.containerButtons.setPrefHeight(0.0);

            // The confirm button is always the first child of the button column, so getButton(0)
            // returns it.
            this.buttonConfirm = createButton(OverlayConst.BUTTON_TEXT_CONFIRM);
            addButton(buttonConfirm);

            container.getChildren().add(containerButtons);
        }

        // The 20-unit top and bottom margins leave room for the border images that overlap the
        // container's edges.
        StackPane.setMargin(container, new Insets(20.0, 0.0, 20.0, 0.0));
        StackPane.setAlignment(borderTop, Pos.TOP_CENTER);
        StackPane.setAlignment(borderBottom, Pos.BOTTOM_CENTER);

        getChildren().addAll(container, borderTop, borderBottom);
    }

    /**
     * Disables or enables every item already in the button column, including the confirm button;
     * buttons added after this call keep their own state.
     */
    public void setLocked(boolean set) {

        this.isLocked = set;

        for (var node : this.containerButtons.getChildren()) {
            node.setDisable(set);
        }
    }

    public boolean isLocked() {

        return this.isLocked;
    }

    private void setFrame(WindowFrame frame) {

        this.frame = frame;
    }

    private WindowFrame getFrame() {

        return this.frame;
    }

    /**
     * Has no effect when the window was built without a description.
     */
    public void updateDescriptionText(String text) {

        if (this.textDescription != null)
            this.textDescription.setText(text);
    }

    public String getTitle() {

        return this.textTitle != null ? this.textTitle.getText() : "";
    }

    /**
     * Clears each button's action handler so the handlers no longer run and no longer hold their
     * captured references.
     */
    public void dispose() {

        for (var node : this.containerButtons.getChildren()) {

            if (node instanceof Button button) {

                button.setOnAction(null);
            }
        }
    }

    public final VBox getContentNode() {

        return this.content;
    }

    public final Button getConfirmButton() {

        return this.buttonConfirm;
    }

    /**
     * Does nothing if the button is already hidden, so the 38-unit height is subtracted only once:
     * 38 becomes 0 with no other buttons. setManaged(false) also takes the button out of the
     * layout.
     */
    public final void hideConfirmButton() {

        if (!this.buttonConfirm.isVisible())
            return;

        this.containerButtons.setPrefHeight(this.containerButtons.getPrefHeight() - (this.buttonConfirm.getPrefHeight() + this.containerButtons.getVgap()));
        this.buttonConfirm.setVisible(false);
        this.buttonConfirm.setManaged(false);
    }

    /**
     * Grows the column's preferred height by the button's own preferred height plus one gap, for
     * example 38 becomes 76 after a second 28-unit button.
     */
    public void addButton(Button button) {

        this.containerButtons.setPrefHeight(this.containerButtons.getPrefHeight() + button.getPrefHeight() + this.containerButtons.getVgap());
        this.containerButtons.getChildren().add(button);
    }

    @Deprecated
    public void addTextToButtonsContainer(Text text) {

        // Reserves 28 units, the same as a button from createButton, and puts the text above all
        // buttons.
        this.containerButtons.setPrefHeight(this.containerButtons.getPrefHeight() + 28.0 + this.containerButtons.getVgap());
        this.containerButtons.getChildren().addFirst(text);
    }

    public Button getButton(int arrayId) {

        // Indexes the button column directly, so index 0 is the confirm button unless a text has
        // been put first.
        return (Button) this.containerButtons.getChildren().get(arrayId);
    }

    public int getTotalButtons() {

        return this.containerButtons.getChildren().size();
    }

    public void forceFakeChoice(List<String> choices) {

        // Confirms by firing the confirm button, which runs whatever action handler it has.
        this.buttonConfirm.fire();
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }

    public String getAlias() {

        // Windows with no alias fall back to toString(), so each of them gets its own registry
        // key.
        return this.alias != null ? this.alias : toString();
    }

    public void setIsInformationWindow() {

        this.isInformationWindow = true;
    }

    /**
     * Switches between full opacity and 0.2, and flips mouse transparency at the same time so that
     * clicks reach the field below a faded window. Any opacity other than 1.0 goes back to 1.0.
     */
    public void toggleOpacity() {

        setOpacity(getOpacity() == 1.0 ? 0.2 : 1.0);
        setMouseTransparent(!isMouseTransparent());
    }

    public static ImageView createCardImage(CardIndex cardIndex) {

        return createCardImage(cardIndex, true);
    }

    /**
     * Starts from the image set's picture and the string overload's styling, then replaces the
     * image with the 3D card's flat texture when an indexed instance exists.
     */
    public static ImageView createCardImage(CardIndex cardIndex, boolean shouldRotate) {

        String imageSet = cardIndex.getImageSet();
        var cardImage = createCardImage(imageSet);

        if (cardIndex.getIndexedInstance() != null) {

            cardImage.setImage(cardIndex.getSourceCard3D().getCardMeshFace().getFlatTexture());
        }

        if (shouldRotate && cardIndex.getCardReference() != null) {

            // Horizontal cards are turned 90 degrees so they display in their own orientation.
            if (cardIndex.getCardReference().isInHorizontalOrientation(imageSet)) {

                cardImage.setRotate(90.0);
            }
        }

        // Replaces the hover handler set by the string overload: a card with an indexed instance
        // previews by its CardIndex, otherwise by image set; with neither, hovering does nothing.
        cardImage.setOnMouseEntered(e -> {

            if (cardIndex.getIndexedInstance() != null) {

                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
            } else if (imageSet != null) {

                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
            }

        });

        return cardImage;
    }

    public static ImageView createCardImage(String imageSet) {

        var cardImage = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));

        // Fixes every card image at 63 by 87 units, with corners rounded by a 9-unit arc.
        cardImage.setFitWidth(63);
        cardImage.setFitHeight(87);

        var clip = new Rectangle(63.0, 87.0);
        clip.setArcWidth(9.0);
        clip.setArcHeight(9.0);

        cardImage.setClip(clip);

        cardImage.setOnMouseEntered(e -> {

            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
        });

        return cardImage;
    }

    public static Text createText() {

        var text = new Text();
        text.setFill(Color.WHITE);

        return text;
    }

    public static Text createText(Color color, int fontSize, String string) {

        var text = new Text(string);
        text.setFill(color);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, fontSize));

        return text;
    }

    public static Button createButton(String text) {

        var button = new Button(text);
        button.setMinWidth(200);
        button.setPrefHeight(28.0);
        button.getStyleClass().add("button_game_ui");

        return button;
    }

    public static void display(OverlayWindow window) {

        // A window is ignored if its alias is already shown or the game has reached POST_GAME. The
        // registry entry is made at once on the calling thread, while the scene change is queued
        // through FX.run.
        if (displayedWindows.containsKey(window.getAlias()) || Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME)
            return;

        displayedWindows.put(window.getAlias(), window);

        FX.run(() -> {

            // The frame is built once and reused, so padding added for an alias after its first
            // display has no effect.
            if (window.getFrame() == null) {

                window.setFrame(new WindowFrame(window));
            }

            UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().add(window.getFrame());
        });

        // Information windows are never auto-confirmed by the fake receiver.
        if (Game.getCurrentGame().getFakeReceiver() != null && !window.isInformationWindow) {

            Game.getCurrentGame().getFakeReceiver().forceConfirmWindow(window);
        }

    }

    public static void close(OverlayWindow window) {

        FX.run(() -> {

            // The registry check and removal run inside the queued task. When the alias was
            // registered, the frame is taken off the windows node; otherwise the window is
            // disposed instead.
            if (displayedWindows.remove(window.getAlias()) != null) {

                UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().remove(window.getFrame());
            } else {

                window.dispose();
            }
        });
    }

    public static void addPadding(String alias) {

        windowsWithPadding.add(alias);
    }

    public static void removePadding(String alias) {

        windowsWithPadding.remove(alias);
    }

    /**
     * Does nothing before the window's first display, because the frame does not exist yet;
     * setManaged makes a hidden frame take no layout space.
     */
    public static void setVisible(OverlayWindow window, boolean isVisible) {

        if (window.getFrame() == null)
            return;

        window.getFrame().setVisible(isVisible);
        window.getFrame().setManaged(isVisible);
    }

    public static Optional<OverlayWindow> getWindowByAlias(String alias) {

        return Optional.ofNullable(displayedWindows.get(alias));
    }

    /**
     * Empties only the registries; frames already on the windows node stay there.
     */
    public static void clearWindows() {

        displayedWindows.clear();
        windowsWithPadding.clear();
    }

    /**
     * Wraps a window together with a small button in its top-right corner that toggles the
     * window's opacity.
     */
    private static class WindowFrame extends StackPane implements Disposable {

        private final OverlayWindow window;
        private final Button buttonToggleOpacity;

        public WindowFrame(OverlayWindow window) {

            this.window = window;
            this.buttonToggleOpacity = new Button("➖");
            {
                this.buttonToggleOpacity.setFont(Font.font(8));
                this.buttonToggleOpacity.setMinSize(25.0, 25.0);
                this.buttonToggleOpacity.setMaxSize(25.0, 25.0);
                this.buttonToggleOpacity.getStyleClass().add("button_game_ui");
                StackPane.setAlignment(buttonToggleOpacity, Pos.TOP_RIGHT);
                StackPane.setMargin(buttonToggleOpacity, new Insets(40.0, 30.0, 0.0, 0.0));
                this.buttonToggleOpacity.setOnAction(e -> {
                    window.toggleOpacity();
                });
            }

            // Clicks on the frame's empty transparent area pass through to nodes below it.
            setPickOnBounds(false);

            if (OverlayWindow.windowsWithPadding.contains(window.getAlias())) {

                setPadding(new Insets(200, 0, 0, 0));
            }

            getChildren().addAll(window, this.buttonToggleOpacity);
        }

        @Override
        public void dispose() {

            // Unhooks the toggle handler and then disposes the wrapped window's buttons as well.
            buttonToggleOpacity.setOnAction(null);
            window.dispose();
        }
    }
}
