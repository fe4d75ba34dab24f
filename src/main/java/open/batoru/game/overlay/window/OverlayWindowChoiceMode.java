/*
 * Builds a window where the player picks one or more modes of a modal ability, and records the
 * picks as a bitmask. The constructor cuts the ability's cached description into mode texts and
 * turns each one into a clickable row through addMode. Row clicks and repeat checkboxes change
 * pickedModes and pickedCount, and each change goes through updatePickedCount. That method enables
 * or disables the confirm button, refreshes the "picked / max" subtitle and, when the modal choice
 * carries a cost modifier, redraws the extra cost. When exactly one pick is required, the confirm
 * button is hidden and fired as soon as a mode is picked; forceFakeChoice sets the result without
 * using the rows.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.catalog.description.DescriptionDisplay;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.data.ability.ModalChoiceSupport;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;
import open.batoru.ui.UtilDispose;

public class OverlayWindowChoiceMode extends OverlayWindow {

    private final int minPicks;
    private final int maxPicks;
    /**
     * Bit n set means mode n is shown dimmed, with no click, hover or repeat controls.
     */
    private final int bitsDisabled;
    /**
     * When non-null, each selectable mode gets maxPicks repeat checkboxes, and extra repeats of a
     * mode are added to or taken from this tracker; when null, each mode can be picked at most
     * once.
     */
    private final ModalChoiceRepeatTracker choiceRepeatTracker;
    /**
     * Checked with canBePaid whenever the modal cost is shown; its first entry is assumed to be an
     * EnerCost when a cost modifier is present.
     */
    private final AbilityCostList sourceCostList;

    /**
     * This field and the four below are set only when the ability is a CheckZoneAbility whose
     * modal choice support has a cost modifier; when it stays null, updatePickedCount skips the
     * cost section.
     */
    private ModalChoiceSupport sourceModalChoiceSupport;
    /**
     * Ener cost string of the first cost in the list, drawn as plain icons ahead of the extra cost
     * icons.
     */
    private String costStringInitialCost;
    private HBox contentAdditionalCost;
    private Text textAdditionalCostInfo;
    private HBox containerAdditionalCostIcons;

    /**
     * Bitmask of the picked modes, with bit n for mode n.
     */
    private int pickedModes;
    /**
     * Counts each picked mode plus every extra repeat checked on it; minPicks, maxPicks and the
     * cost modifier are all measured against this number.
     */
    private int pickedCount;

    public OverlayWindowChoiceMode(int minPicks, int maxPicks, Ability ability, int bitsDisabled, ModalChoiceRepeatTracker choiceRepeatTracker, AbilityCostList sourceCostList) {
        // The counter subtitle is left out when at most one pick is possible: min 1 and max 1, or
        // min 0 and max 0, give null, while min 0 and max 1, or min 2 and max 2, start at "0 /
        // max".
        super(
                LanguageParser.getString("UI_GAME_WINDOW_MODE_TITLE"),
                (minPicks <= 1 && maxPicks <= minPicks ? null : "0 / " + maxPicks)
        );
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.bitsDisabled = bitsDisabled;
        this.choiceRepeatTracker = choiceRepeatTracker;
        this.sourceCostList = sourceCostList;

        final String description = ability.getCachedAbilityDescription();
        StringBuilder descriptionMode = new StringBuilder();
        // Stays -1 until the first mode marker, so any text before that marker is never appended
        // and never shown as a mode.
        int currentMode = -1;
        for (int i = 0; i < description.length(); i++) {
            final char c1 = description.charAt(i);
            final char c2 = i != (description.length() - 1) ? description.charAt(i + 1) : '\0';
            // Once a second mode has started, "&E" ends the scan, so it and everything after it
            // are kept out of the last mode.
            if (currentMode >= 1 && c1 == '&' && c2 == 'E') {
                break;
            }
            final char c0 = i > 0 ? description.charAt(i - 1) : '\0';
            // A mode starts at "$$" at the start of the text or right after a newline or '@', and
            // the marker stays in the mode text; for example, "intro\n$$A\n$$B" yields mode 0
            // "$$A\n" and mode 1 "$$B".
            if ((c0 == '\n' || c0 == '@' || c0 == '\0') && c1 == '$' && c2 == '$') {
                if (!descriptionMode.isEmpty()) {
                    addMode(currentMode, descriptionMode.toString());
                    descriptionMode = new StringBuilder();
                }
                currentMode++;
            }
            if (currentMode != -1) {
                descriptionMode.append(c1);
            }
        }
        // The last mode has no following marker to close it, so it is flushed here.
        if (!descriptionMode.isEmpty()) {
            addMode(currentMode, descriptionMode.toString());
        }

        if (ability instanceof CheckZoneAbility checkZoneAbility
                && (checkZoneAbility.getModalChoiceSupport() != null
                    && checkZoneAbility.getModalChoiceSupport().hasModalChoiceCostModifier())) {
            sourceModalChoiceSupport = checkZoneAbility.getModalChoiceSupport();

            contentAdditionalCost = new HBox();
            contentAdditionalCost.setAlignment(Pos.CENTER_LEFT);
            contentAdditionalCost.setSpacing(5);
            contentAdditionalCost.setPadding(new Insets(0, 0, 0, 20));

            costStringInitialCost = ((EnerCost)sourceCostList.getDataArray().getFirst()).getCostString().getValue();
            textAdditionalCostInfo = createText(Color.WHITE, 12, LanguageParser.getString("CARD_INFO_COST") + ":");
            containerAdditionalCostIcons = new HBox();
            containerAdditionalCostIcons.setSpacing(2);
            contentAdditionalCost.getChildren().addAll(textAdditionalCostInfo, containerAdditionalCostIcons);

            // Hidden until updatePickedCount gets a non-null cost modifier for the current count.
            contentAdditionalCost.setVisible(false);

            getContentNode().getChildren().add(contentAdditionalCost);
        }

        //Button
        getConfirmButton().setText(minPicks > 0 ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP);
        // With a required minimum the button starts disabled because nothing is picked yet; with
        // minPicks 0 it reads as skip and stays enabled.
        if (minPicks > 0) {
            getConfirmButton().setDisable(true);
        }
        // A single required pick needs no confirmation step, because updatePickedCount fires this
        // hidden button as soon as a mode is picked.
        if (minPicks == 1 && maxPicks == 1) {
            hideConfirmButton();
        }
    }

    /**
     * modeId is the mode's bit in bitsDisabled and pickedModes; Java masks int shift counts to
     * five bits, so ids above 31 would land on low bits.
     */
    private void addMode(int modeId, final String stringAbilityMode) {
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        DescriptionDisplay descriptionDisplay = new DescriptionDisplay(DescriptionDisplay.DisplayMode.UI);
        descriptionDisplay.setMinSize(300, 80);
        descriptionDisplay.setMaxSize(300, 80);
        descriptionDisplay.display(stringAbilityMode);

        container.getChildren().add(descriptionDisplay);

        List<CheckBox> repeatCheckboxes;

        //Handlers
        if ((bitsDisabled & (1 << modeId)) == 0) {
            container.setOnMouseEntered(e -> {
                if (isLocked()) return;
                // Hover only recolors unpicked rows, so a picked row keeps its picked background.
                if ((pickedModes & (1 << modeId)) == 0) {
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
            });
            container.setOnMouseExited(e -> {
                if (isLocked()) return;
                if ((pickedModes & (1 << modeId)) == 0) {
                    container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
                }
            });

            if (choiceRepeatTracker != null) {
                repeatCheckboxes = new ArrayList<>();
                HBox containerRepeat = new HBox();
                containerRepeat.setAlignment(Pos.CENTER);
                containerRepeat.setSpacing(5);
                // All maxPicks boxes start disabled. Box 0 marks the mode's own pick and stays
                // disabled; the rest are enabled when the row is picked, and the cascades below
                // keep the checked boxes as one run from the start.
                for (int i = 0; i < maxPicks; i++) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setDisable(true);
                    repeatCheckboxes.add(checkBox);
                    final int refI = i;
                    // In JavaFX, setSelected called from code raises no action event, so only user
                    // clicks reach this handler, and each cascade counts every box it changes by
                    // itself.
                    checkBox.setOnAction(e -> {
                        // Checking box n also checks the unchecked boxes just below it, down to
                        // index 1, stopping at the first checked one; e.g. with maxPicks 3 and the
                        // row picked (count 1), checking box 2 also checks box 1, giving count 3
                        // and 2 tracked repeats.
                        if (checkBox.isSelected()) {
                            pickedCount++;
                            choiceRepeatTracker.incrementChoiceRepeats(modeId, 1);
                            for (int ii = refI - 1; ii >= 1; ii--) {
                                if (!repeatCheckboxes.get(ii).isSelected()) {
                                    repeatCheckboxes.get(ii).setSelected(true);
                                    pickedCount++;
                                    choiceRepeatTracker.incrementChoiceRepeats(modeId, 1);
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // Unchecking box n also unchecks the checked boxes above it, up to the
                            // first unchecked one; in the example above, unchecking box 1 also
                            // clears box 2 and brings the count back to 1.
                            pickedCount--;
                            choiceRepeatTracker.incrementChoiceRepeats(modeId, -1);
                            for (int ii = refI + 1; ii < repeatCheckboxes.size(); ii++) {
                                if (repeatCheckboxes.get(ii).isSelected()) {
                                    repeatCheckboxes.get(ii).setSelected(false);
                                    pickedCount--;
                                    choiceRepeatTracker.incrementChoiceRepeats(modeId, -1);
                                } else {
                                    break;
                                }
                            }
                        }
                        updatePickedCount();
                    });
                    containerRepeat.getChildren().add(checkBox);
                }
                container.getChildren().add(containerRepeat);
            } else {
                repeatCheckboxes = null;
            }

            // Picking a row counts 1 and checks box 0 without touching the tracker, so the tracker
            // holds only repeats beyond the first.
            container.setOnMouseClicked(e -> {
                if (isLocked()) return;
                if ((pickedModes & (1 << modeId)) == 0) {
                    pickedModes |= (1 << modeId);
                    pickedCount++;
                    container.setBackground(UIConst.Style.BACKGROUND_MID);
                    //Repeats
                    if (repeatCheckboxes != null) {
                        repeatCheckboxes.getFirst().setSelected(true);
                        for (int i = 1; i < repeatCheckboxes.size(); i++) {
                            repeatCheckboxes.get(i).setDisable(false);
                        }
                    }
                } else {
                    // Unpicking removes the mode's own count and, for each checked box past the
                    // first, one count and one tracked repeat, then clears and disables every box.
                    pickedModes &= ~(1 << modeId);
                    pickedCount--;
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                    //Repeats
                    if (repeatCheckboxes != null) {
                        for (int i = 0; i < repeatCheckboxes.size(); i++) {
                            repeatCheckboxes.get(i).setDisable(true);
                            if (i > 0 && repeatCheckboxes.get(i).isSelected()) {
                                pickedCount--;
                                choiceRepeatTracker.incrementChoiceRepeats(modeId, -1);
                            }
                            repeatCheckboxes.get(i).setSelected(false);
                        }
                    }
                }
                updatePickedCount();
            });
        } else {
            container.setOpacity(0.75);
            repeatCheckboxes = null;
        }

        final List<CheckBox> refCheckboxes = repeatCheckboxes;

        // Drops the row's and the checkboxes' handlers when the row is disposed.
        UtilDispose.TEMP.setOnDisposed(container, () -> {
            container.setOnMouseEntered(null);
            container.setOnMouseExited(null);
            container.setOnMouseClicked(null);
            if (refCheckboxes != null) {
                for (CheckBox checkBox : refCheckboxes) {
                    checkBox.setOnAction(null);
                }
            }
        });

        getContentNode().getChildren().add(container);
    }

    /**
     * Bit n is set when mode n is picked; repeats are not part of this value and live only in the
     * tracker.
     */
    public int getPickedModes() {
        return pickedModes;
    }

    private void updatePickedCount() {
        if (minPicks == 0) {
            getConfirmButton().setText(pickedCount > 0 ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP);
        }
        // pickedCount can exceed maxPicks through repeats on several modes; e.g. with maxPicks 2,
        // mode A with both boxes checked plus mode B picked gives 3, which disables confirm.
        boolean isConfirmDisabled = (minPicks > 0 && pickedCount < minPicks) || (pickedCount > maxPicks);

        //Cost modifier
        if (sourceModalChoiceSupport != null) {
            // The cost icons are rebuilt from scratch on every call.
            containerAdditionalCostIcons.getChildren().clear();

            // The modal choice support computes the cost modifier for the current count; null
            // means no extra cost, which hides the section.
            CostModifier costModifier = sourceModalChoiceSupport.updateModalChoiceCost(pickedCount);
            if (costModifier != null) {
                contentAdditionalCost.setVisible(true);
                AbilityCost costSample = costModifier.getCostSample(null);
                if (costSample instanceof EnerCost enerCost) {

                    // The base cost icons come first and unmarked, then each character of the
                    // extra ener cost gets an icon on a deep red background; each character is
                    // read as a color short label.
                    if (costStringInitialCost != null) {
                        for (char c : costStringInitialCost.toCharArray()) {
                            ImageView icon = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(CardConst.CardColor.getColorByShortLabel(c))));
                            containerAdditionalCostIcons.getChildren().add(icon);
                        }
                    }
                    String costString = enerCost.getCostString().getValue();
                    for (char c : costString.toCharArray()) {
                        StackPane containerIcon = new StackPane();
                        containerIcon.setBackground(UIConst.Style.BACKGROUND_RED_DEEP);

                        ImageView icon = new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(CardConst.CardColor.getColorByShortLabel(c))));
                        containerIcon.getChildren().add(icon);
                        containerAdditionalCostIcons.getChildren().add(containerIcon);
                    }
                    // Payability is checked only when the pick count is already valid; an
                    // unpayable total turns the label red and disables confirm.
                    if (!isConfirmDisabled) {
                        boolean canBePaid = sourceCostList.canBePaid();
                        textAdditionalCostInfo.setFill(canBePaid ? Color.KHAKI : Color.RED);
                        isConfirmDisabled = !canBePaid;
                    }
                }
            } else {
                contentAdditionalCost.setVisible(false);
            }
        }

        getConfirmButton().setDisable(isConfirmDisabled);
        // Fires the hidden button in single-pick windows; a JavaFX Button's fire does nothing
        // while the button is disabled, so an unpayable cost holds the choice back.
        if (minPicks == 1 && maxPicks == 1) {
            getConfirmButton().fire();
        } else if (minPicks > 1 || maxPicks > minPicks) {
            updateDescriptionText(pickedCount + " / " + maxPicks);
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // choices[0] is the picked-mode bitmask; later entries are read as (modeId, repeats) pairs
        // and added to the tracker.
        pickedModes = Integer.parseInt(choices.getFirst());

        if (choiceRepeatTracker != null && choices.size() >= 3) {
            for (int i = 1; i < choices.size(); i += 2) {
                final int modeId  = Integer.parseInt(choices.get(i));
                final int repeats = Integer.parseInt(choices.get(i + 1));
                choiceRepeatTracker.incrementChoiceRepeats(modeId, repeats);
            }
        }

        // Enabled regardless of the counts so that the forced choice can go through super.
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The content's children are cleared only while the child dispose listener is attached,
        // which pairs with the setOnDisposed cleanup each row registered in addMode.
        UtilDispose.TEMP.attachChildDisposeListener(getContentNode());
        getContentNode().getChildren().clear();
        UtilDispose.TEMP.detachChildDisposeListener(getContentNode());
    }
}
