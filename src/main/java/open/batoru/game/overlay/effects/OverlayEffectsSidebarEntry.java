/*
 * Builds one row of the effects sidebar for a single ability: a card thumbnail tinted by ability
 * kind, plus markers appended as the ability's choices are made (modes, an option, targets, a song
 * fragment source, recollect, a cut-in wait). Hovering the thumbnail shows a detail balloon inside
 * the overlay's effects pane, refreshes the card preview and highlights the source card's field
 * zone, and leaving it undoes that. Clicking the thumbnail toggles a lock that freezes the balloon
 * in its current state. The mode and option setters also add an entry to the game log. Hover
 * handlers and images are released through UtilDispose callbacks once the nodes are disposed.
 */
package open.batoru.game.overlay.effects;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.data.ability.SongFragmentAbility;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationUITextFlash;
import open.batoru.game.overlay.log.events.LogEventPlayerChoiceModes;
import open.batoru.game.overlay.log.events.LogEventPlayerChoiceOption;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayEffectsSidebarEntry extends HBox implements Disposable {

    /**
     * Cleared by dispose, so every method below that reads it must only run before dispose.
     */
    private Ability ability;

    /**
     * Non-null only while a balloon is in the effects pane; show and hide keep this field and the
     * pane in step.
     */
    private OverlayEffectsSidebarBalloon balloon;

    /**
     * While true, hover enter and exit leave the balloon alone, so a balloon shown before the
     * click stays up after the mouse leaves, and a hidden one stays hidden.
     */
    private boolean isBalloonLocked;

    /**
     * This field and the animation below are both set or both null, so their presence marks that
     * the entry is waiting for a cut-in response.
     */
    private Text textCutInResponse;
    private AnimationUITextFlash aniCutInTextFlash;

    /**
     * Fixed at construction, so a later change of turn player does not move the entry between
     * groups.
     */
    private final boolean isInTopGroup;

    public OverlayEffectsSidebarEntry(Ability ability) {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(5);
        this.ability = ability;
        // Optional abilities are drawn at half opacity to set them apart from mandatory ones.
        if (!EffectBucket.isAbilityMandatory(ability)) {
            setOpacity(0.5);
        }
        // Compares by reference the bucket the ability was drawn from with the turn player's
        // bucket.
        isInTopGroup = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(ability) == Game.getCurrentGame().getGameRules().getEffectProcessor().getTurnPlayerBucket();
        addCardImage();
    }

    public boolean isInTopGroup() {
        return isInTopGroup;
    }

    private void addCardImage() {
        StackPane containerImage = new StackPane();
        // The null case is folded into default, so the switch itself never throws and falls back
        // to a white background.
        switch (ability) {
            case EnterAbility enterAbility -> {
                containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_ENTER);
            }
            case AutoAbility autoAbility -> {
                containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_AUTO);
            }
            case ActionAbility actionAbility -> {
                containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_ACTION);
            }
            case null, default -> {
                containerImage.setBackground(UIConst.Style.BACKGROUND_WHITE);
            }
        }

        String imageSet = ability.getSourceCardIndex().getImageSet();
        // Uses the cached image set when the source card index has none.
        ImageView image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet != null ? imageSet : ability.getCachedSourceCardImageSet()));
        image.setFitWidth(21);
        image.setFitHeight(29);
        // Horizontal cards are rotated 90 degrees. JavaFX layout ignores the rotation transform,
        // so the bottom padding becomes a visual side gap, and the extra right margin reserves
        // room for the wider rotated footprint.
        if (ability.getSourceCardIndex().getCardReference() != null && ability.getSourceCardIndex().getCardReference().isInHorizontalOrientation(ability.getSourceCardIndex().getImageSet())) {
            containerImage.setPadding(new Insets(0, 0, 3, 0));
            containerImage.setRotate(90);
            HBox.setMargin(containerImage, new Insets(0, 6, 0, 0));
        } else {
            containerImage.setPadding(new Insets(0, 0, 0, 3));
        }
        containerImage.getChildren().add(image);
        containerImage.setOnMouseEntered(event -> {
            if (!isBalloonLocked) {
                showEffectBalloon();
            }
            // Prefers the live card index while it points to an instance, otherwise previews by
            // the cached image set.
            if (ability.getSourceCardIndex().getIndexedInstance() != null) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
            } else {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getCachedSourceCardImageSet());
            }
        });
        containerImage.setOnMouseExited(event -> {
            if (!isBalloonLocked) {
                hideEffectBalloon();
            }
        });
        containerImage.setOnMouseClicked(event -> {
            isBalloonLocked = !isBalloonLocked;
        });
        UtilDispose.TEMP.setOnDisposed(containerImage, () -> {
            containerImage.setOnMouseEntered(null);
            containerImage.setOnMouseExited(null);
            containerImage.setOnMouseClicked(null);
            image.setImage(null);
        });
        getChildren().add(containerImage);

        // At most one of these icons is added, and lifeburst wins over recollect.
        if (ability instanceof LifeBurstAbility) {
            getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("lifeburst")));
        } else if (ability.hasRecollect() && ability.isRecollectFulfilled()) {
            getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("recollect")));
        }
    }

    public void showEffectBalloon() {
        // Replaces any balloon already shown, so one entry never owns two balloons.
        if (balloon != null) {
            hideEffectBalloon();
        }
        balloon = new OverlayEffectsSidebarBalloon(ability);

        Pane effectsPane = UI.getTabGame().getFieldSceneOverlay().getEffectsPane();
        effectsPane.getChildren().add(balloon);
        balloon.setLayoutX(40);
        // Converts both boxes to scene space so the balloon lines up with this row. For example,
        // an entry top at scene y 300 and a pane top at 120 give layoutY 180.
        Bounds entryBounds = localToScene(getBoundsInLocal());
        Bounds paneBounds = effectsPane.localToScene(effectsPane.getBoundsInLocal());
        balloon.setLayoutY(entryBounds.getMinY() - (paneBounds.getMinY()));

        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());

        // The zone is looked up at show time, and hideEffectBalloon looks it up again to uninstall
        // the highlighter. That pairing assumes the card has not changed zones in between.
        if (ability.getSourceCardIndex().getZoneByLocation() instanceof FieldZone fieldZone) {
            fieldZone.installZoneHighlighter();
        }
    }

    public void hideEffectBalloon() {
        // Does nothing when no balloon is shown, so repeated hides, such as a mouse exit after
        // unlocking, have no effect.
        if (balloon == null) {
            return;
        }
        UI.getTabGame().getFieldSceneOverlay().getEffectsPane().getChildren().remove(balloon);
        balloon = null;

        if (ability.getSourceCardIndex().getZoneByLocation() instanceof FieldZone fieldZone) {
            fieldZone.uninstallZoneHighlighter();
        }
    }

    public void setAsWaitingCutInResponse(boolean set) {
        // Adding and removing are both guarded, so repeated calls with the same flag change
        // nothing.
        if (set && textCutInResponse == null) {
            textCutInResponse = new Text("\uD83D\uDDF2");
            textCutInResponse.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
            textCutInResponse.setFill(Color.KHAKI);
            aniCutInTextFlash = new AnimationUITextFlash(null, textCutInResponse);
            aniCutInTextFlash.play();
            // Index 1 puts the icon right after the thumbnail, ahead of any lifeburst or recollect
            // icon.
            getChildren().add(1, textCutInResponse);
        } else if (!set && textCutInResponse != null) {
            aniCutInTextFlash.stop();
            getChildren().remove(textCutInResponse);
            textCutInResponse = null;
            aniCutInTextFlash = null;
        }
    }

    public void setChosenModes(Game.GamePlayerRole rolePlayer, int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker) {
        // Walks each power of two up to the mask. For bitsModes 5 (binary 101), i takes 1, 2 and
        // 4, matching positions 0 and 2, then stops at 8. A mask of zero or below draws no glyphs,
        // but the log entry is still added.
        for (int i = 0x1; i <= bitsModes; i = i << 1) {
            if ((bitsModes & i) != 0) {
                //show repeated number icons
                int repeats = choiceRepeatTracker == null ? 0 : choiceRepeatTracker.getChoiceRepeats(Integer.numberOfTrailingZeros(i));
                // Each chosen mode is drawn once plus its repeat count. The count is 0 when no
                // tracker is given.
                for (int ii = 0; ii < 1 + repeats; ii++) {
                    // The glyph is the code point 0x2776 offset by the bit position, so mode
                    // positions map to consecutive characters.
                    Text text = new Text(String.valueOf(Character.toChars(0x2776 + Integer.numberOfTrailingZeros(i))));
                    text.setFont(Font.font(16));
                    text.setFill(Color.KHAKI);
                    getChildren().add(text);
                }
            }
        }
        //add log
        UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventPlayerChoiceModes(rolePlayer, bitsModes, choiceRepeatTracker));
    }

    public void setChosenOption(Game.GamePlayerRole rolePlayer, String option) {
        StackPane container = new StackPane();
        container.setPadding(new Insets(5, 10, 5, 10));
        container.setBackground(UIConst.Style.BACKGROUND_KHAKI);
        Text text = new Text(option);
        // The font family name comes from the language strings, so it changes with the active
        // language.
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
        container.getChildren().add(text);
        getChildren().add(container);

        //add log
        UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventPlayerChoiceOption(rolePlayer, option));
    }

    public void setChosenTarget(Game.GamePlayerRole sourceTargetRole, CardIndex target) {
        StackPane container = new StackPane();
        container.setAlignment(Pos.TOP_LEFT);
        Text textIconTarget = new Text("\uD83C\uDFAF");
        textIconTarget.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
        // Green when the role that chose the target is the local player's role, red otherwise.
        textIconTarget.setFill(sourceTargetRole == Game.getCurrentGame().getPlayerRole() ? Color.LIGHTGREEN : Color.RED);
        textIconTarget.setMouseTransparent(true);

        StackPane containerImage = new StackPane();
        containerImage.setAlignment(Pos.BOTTOM_RIGHT);
        StackPane containerImageBackground = new StackPane();
        containerImageBackground.setMaxSize(12.6f, 17.4f);
        containerImageBackground.setPadding(new Insets(0, 0, 1, 0));
        // Reference comparison: the background is light green when the target's current owner is
        // this ability's owner, deep red otherwise.
        containerImageBackground.setBackground(ability.getAbilityOwner() == target.getCurrentOwnerSafe() ? UIConst.Style.BACKGROUND_GREEN_LIGHT : UIConst.Style.BACKGROUND_RED_DEEP);

        String imageSet = target.getImageSet();
        ImageView image = new ImageView(ImageCache.INSTANCE.getCardImage(imageSet));
        image.setFitWidth(12.6f);
        image.setFitHeight(17.4f);
        containerImageBackground.getChildren().add(image);
        containerImage.getChildren().add(containerImageBackground);

        containerImage.setOnMouseEntered(event -> {
            if (target.getIndexedInstance() != null) {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(target);
            } else {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
            }
            // Resolved on each hover rather than once, so highlighting follows the card if it has
            // moved since it was targeted.
            Zone zone = target.getZoneByLocation();
            if (zone instanceof FieldZone fieldZone) {
                fieldZone.installZoneHighlighter();
            }
        });
        containerImage.setOnMouseExited(event -> {
            Zone zone = target.getZoneByLocation();
            if (zone instanceof FieldZone fieldZone) {
                fieldZone.uninstallZoneHighlighter();
            }
        });
        container.getChildren().addAll(containerImage, textIconTarget);
        // Releases the hover handlers and the image once the container is disposed. The target
        // icon is mouse-transparent and needs no cleanup.
        UtilDispose.TEMP.setOnDisposed(container, () -> {
            containerImage.setOnMouseEntered(null);
            containerImage.setOnMouseExited(null);
            image.setImage(null);
        });
        getChildren().add(container);
    }

    public void setSongFragmentSource(Ability sourceAbility, SongFragmentAbility songFragmentAbility) {
        // Check zone sources get no target marker, but the song fragment icon is added in every
        // case.
        if (!(sourceAbility instanceof CheckZoneAbility)) { //ignore check zone ability
            setChosenTarget(songFragmentAbility.getAbilityOwner(), songFragmentAbility.getSourceCardIndex());
        }
        ImageView imageSongFragment = new ImageView(ImageCache.INSTANCE.getImageIcon("song_fragment"));
        imageSongFragment.setFitHeight(23);
        imageSongFragment.setPreserveRatio(true);
        getChildren().add(imageSongFragment);
    }

    public void setActiveRecollect() {
        // Inserted at index 1 so the icon sits directly after the thumbnail, like the cut-in
        // marker.
        getChildren().add(1, new ImageView(ImageCache.INSTANCE.getImageIcon("recollect")));
    }

    public Ability getSourceAbility() {
        return ability;
    }

    @Override
    public void dispose() {
        // Children are cleared while a UtilDispose child dispose listener is attached to this
        // entry. The listener is detached again before the fields are reset.
        UtilDispose.TEMP.attachChildDisposeListener(this);

        getChildren().clear();

        UtilDispose.TEMP.detachChildDisposeListener(this);

        ability = null;
        // Stops the flash animation if the cut-in marker was still shown when the entry was
        // disposed.
        if (aniCutInTextFlash != null) {
            aniCutInTextFlash.stop();
            aniCutInTextFlash = null;
        }
    }
}
