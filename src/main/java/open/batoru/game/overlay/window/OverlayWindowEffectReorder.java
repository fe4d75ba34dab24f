/*
 * Lets the player reorder their effects that are still pending in the effect bucket, and reports
 * the new order as per-ability position differences. A check box, saved in Settings and in the
 * player's data, picks between two modes. In the "at once" mode each row has wrapping up and down
 * arrows and the confirm button is shown. In the other mode a single click on a row moves it to
 * the top and fires confirm at once. Rows live in the scroll box and are mirrored in a
 * CircularList that keeps their original order for getAbilityOrderDiffData. Toggling the check box
 * rebuilds every row through reset, and lockControls disables the buttons and makes the click and
 * hover handlers ignore input.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.CircularList;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowEffectReorder extends OverlayWindow {

    /**
     * Holds the confirm button and every arrow button created, so that lockControls can disable
     * them together.
     */
    private final List<Button> cacheButtons = new ArrayList<>(); // used by lockControls();
    /**
     * Mirrors the child order of scrollContent; every move of a row is applied to both.
     */
    private final CircularList<HBox> entries = new CircularList<>();
    private final VBox scrollContent = new VBox();
    private final CheckBox checkBoxShouldReorderAtOnce;
    private boolean isLocked;
    /**
     * Null until forceFakeChoice runs; after that getAbilityOrderDiffData returns it.
     */
    private List<Integer> fakeOrderDiff;

    public OverlayWindowEffectReorder() {
        super(LanguageParser.getString("UI_GAME_WINDOW_REORDER_TITLE"), " ");

        // checkbox: don't ask again
        StackPane containerCheckBox = new StackPane();
        containerCheckBox.setAlignment(Pos.CENTER_RIGHT);
        containerCheckBox.setPadding(new Insets(0, 5, 0, 0));
        checkBoxShouldReorderAtOnce = new CheckBox(LanguageParser.getString("UI_GAME_WINDOW_CHECKBOX_DONTASK"));
        checkBoxShouldReorderAtOnce.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        checkBoxShouldReorderAtOnce.setTextFill(Color.KHAKI);
        // Saves the choice, pushes it to the own player's data, and rebuilds the rows, because
        // arrow buttons exist only in the "at once" mode.
        checkBoxShouldReorderAtOnce.setOnAction(e -> {
            Settings.INSTANCE.setShouldReorderAtOnce(checkBoxShouldReorderAtOnce.isSelected());
            Game.getCurrentGame().getOwnPlayerData().setShouldReorderEffectsAtOnce(checkBoxShouldReorderAtOnce.isSelected());
            reset();
        });
        // Syncs the player data from Settings before the first reset, so the rows and the player
        // data agree from the start.
        Game.getCurrentGame().getOwnPlayerData().setShouldReorderEffectsAtOnce(Settings.INSTANCE.shouldReorderAtOnce());
        checkBoxShouldReorderAtOnce.setSelected(Settings.INSTANCE.shouldReorderAtOnce());
        containerCheckBox.getChildren().add(checkBoxShouldReorderAtOnce);
        getContentNode().getChildren().add(containerCheckBox);
        // Confirm is visible and takes layout space only in the "at once" mode; in the other mode
        // a row click fires it instead.
        getConfirmButton().visibleProperty().bind(checkBoxShouldReorderAtOnce.selectedProperty());
        getConfirmButton().managedProperty().bind(checkBoxShouldReorderAtOnce.selectedProperty());

        scrollContent.setSpacing(10);
        scrollContent.setPadding(new Insets(0, 20, 0, 20));
        // Detached again in dispose.
        UtilDispose.TEMP.attachChildDisposeListener(scrollContent);

        ScrollPane scroll = new ScrollPane(scrollContent);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scroll.setMaxHeight(500);
        scroll.setFitToWidth(true);

        getContentNode().getChildren().add(scroll);

        reset();
        cacheButtons.add(getConfirmButton());
    }

    private void reset() {
        // Clears the CircularList and the rows together so that they are rebuilt in step.
        entries.clear();
        updateDescriptionText(LanguageParser.getString(checkBoxShouldReorderAtOnce.isSelected()
                ? "UI_GAME_WINDOW_REORDER_TITLE_DESC_ATONCE" : "UI_GAME_WINDOW_REORDER_TITLE_DESC_NEXT"));

        scrollContent.getChildren().clear();
        EffectBucket playerBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getPlayerBucket(Game.getCurrentGame().getPlayerRole());
        // Only abilities from the completed count up to the total get rows. Example: 2 completed
        // out of 5 gives rows for indexes 2, 3 and 4.
        for (int i = playerBucket.getCompletedEffectsNum(); i < playerBucket.getAbilitiesNum(); i++) {
            HBox entry = newAbilityEntry(playerBucket.getAbilityList().get(i));
            entries.add(entry);
            scrollContent.getChildren().add(entry);
        }
    }

    private HBox newAbilityEntry(Ability ability) {

        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        // Falls back to the ability's cached image set when the source card index has none.
        String imageSet = ability.getSourceCardIndex().getImageSet();

        ImageView imageCard = new ImageView(ImageCache.INSTANCE.getCardImage(
                imageSet != null ? imageSet : ability.getCachedSourceCardImageSet()));
        imageCard.setFitWidth(63);
        imageCard.setFitHeight(87);
        // The clip matches the 63x87 image and rounds its corners.
        Rectangle clip = new Rectangle(63, 87);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        imageCard.setClip(clip);
        container.getChildren().add(imageCard);

        Button buttonUp;
        Button buttonDown;
        if (checkBoxShouldReorderAtOnce.isSelected()) {
            VBox boxButtons = new VBox();
            boxButtons.setSpacing(10);
            boxButtons.setAlignment(Pos.CENTER);

            buttonUp = createButton("\u25b2");
            buttonUp.setPadding(Insets.EMPTY);
            buttonUp.setMinSize(24, 24);
            buttonUp.setMaxSize(24, 24);

            buttonDown = createButton("\u25bc");
            buttonDown.setPadding(Insets.EMPTY);
            buttonDown.setMinSize(24, 24);
            buttonDown.setMaxSize(24, 24);

            boxButtons.getChildren().addAll(buttonUp, buttonDown);
            cacheButtons.add(buttonUp);
            cacheButtons.add(buttonDown);
            
            buttonUp.setOnAction(e -> {
                // The target index is taken before removal. For the top row it is -1 and wraps to
                // the last slot. Example: with 3 rows the target is 2; after removal 2 rows
                // remain, so add(2) appends the row at the end.
                int arrayId = scrollContent.getChildren().indexOf(container) - 1;
                if (arrayId < 0) {
                    arrayId = scrollContent.getChildren().size() - 1;
                }
                UtilDispose.TEMP.suppressDispose(() -> scrollContent.getChildren().remove(container)); // TEMP, suppress disposal of nodes
                scrollContent.getChildren().add(arrayId, container);
                
                // The mirror list moves too, so that getAbilityOrderDiffData sees the new order.
                entries.moveBackward(container);
            });

            buttonDown.setOnAction(e -> {
                // Example: rows A, B, C with B pressed gives target 2; removal leaves A, C, and
                // inserting at 2 gives A, C, B. For the bottom row the target equals the size and
                // wraps to 0, the top.
                int arrayId = scrollContent.getChildren().indexOf(container) + 1;
                if (arrayId >= scrollContent.getChildren().size()) {
                    arrayId = 0;
                }
                UtilDispose.TEMP.suppressDispose(() -> scrollContent.getChildren().remove(container)); // TEMP, suppress disposal of nodes
                scrollContent.getChildren().add(arrayId, container);
                
                entries.moveForward(container);
            });

            // Hovering previews the source card and, if that card sits in a field zone, highlights
            // the zone.
            container.setOnMouseEntered(e -> {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone) {
                    fieldZone.installZoneHighlighter();
                }
            });

            container.setOnMouseExited(e -> {
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone) {
                    fieldZone.uninstallZoneHighlighter();
                }
            });

            container.getChildren().add(boxButtons);

        } else {
            buttonUp = null;
            buttonDown = null;

            container.setOnMouseEntered(e -> {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone) {
                    fieldZone.installZoneHighlighter();
                }
                // The hover background is skipped while locked, so a locked window shows no
                // clickable hint.
                if (!isLocked) {
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
            });

            container.setOnMouseExited(e -> {
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone) {
                    fieldZone.uninstallZoneHighlighter();
                }
                if (!isLocked) {
                    container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
                }
            });

            // Moves the clicked row to the top and confirms at once, so this effect is the one
            // resolved next.
            container.setOnMouseClicked(e -> {
                if (isLocked) {
                    return;
                }
                UtilDispose.TEMP.suppressDispose(() -> { // TEMP, suppress disposal of nodes
                    scrollContent.getChildren().remove(container);
                    scrollContent.getChildren().addFirst(container);
                });
                entries.moveToTop(container);
                getConfirmButton().fire();
            });
        }

        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        descriptionDisplay.setMinSize(300, 80);
        descriptionDisplay.setMaxSize(300, 80);
        descriptionDisplay.display(ability.getCachedAbilityDescription());

        container.getChildren().add(descriptionDisplay);

        // Unhooks this row's handlers and releases its image when UtilDispose disposes the row.
        // The arrow buttons are null in the click mode, hence the null checks.
        UtilDispose.TEMP.setOnDisposed(container, () -> {
            imageCard.setOnMouseEntered(null);
            imageCard.setImage(null);
            container.setOnMouseEntered(null);
            container.setOnMouseExited(null);
            container.setOnMouseClicked(null);
            if (buttonUp != null) {
                buttonUp.setOnAction(null);
            }
            if (buttonDown != null) {
                buttonDown.setOnAction(null);
            }
        });
        return container;
    }

    public void lockControls(boolean set) {
        for (Control control : cacheButtons) {
            control.setDisable(set);
        }
        checkBoxShouldReorderAtOnce.setDisable(set);
        
        // Read by the hover and click handlers of the click mode, which have no button of their
        // own to disable.
        isLocked = set;
    }

    /**
     * Returns, for each ability in its original order, the difference
     * between its original position and its current position.
     */
    public List<Integer> getAbilityOrderDiffData() {
        if (fakeOrderDiff != null) {
            return fakeOrderDiff;
        }

        // Yields one value per ability, taken in original order, as computed by the CircularList's
        // getDiffOf.
        List<HBox> listEntriesOriginal = entries.listWithOriginalOrder();
        List<Integer> listAbilitiesOrderDiff = new ArrayList<>();
        for (HBox entry : listEntriesOriginal) {
            listAbilitiesOrderDiff.add(entries.getDiffOf(entry));
        }
        return listAbilitiesOrderDiff;
    }
    
    @Override
    public void forceFakeChoice(List<String> choices) {
        fakeOrderDiff = new ArrayList<>();
        // Every choice is parsed as an int, including the last one, which also sets the "at once"
        // flag when it equals "1".
        for (String choice : choices) {
            fakeOrderDiff.add(Integer.parseInt(choice));
        }
        Game.getCurrentGame().getPlayerGameData(Game.getCurrentGame().getPlayerRole())
            .setShouldReorderEffectsAtOnce(choices.getLast().equals("1"));
        super.forceFakeChoice(choices);
    }
    
    @Override
    public void dispose() {
        super.dispose(); 
        entries.clear();
        scrollContent.getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(scrollContent);
        // A bound property cannot be set directly in JavaFX, so the bindings are undone to free
        // the confirm button.
        getConfirmButton().visibleProperty().unbind();
        getConfirmButton().managedProperty().unbind();
        checkBoxShouldReorderAtOnce.setOnAction(null);
    }
}
