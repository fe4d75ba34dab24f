/*
 * Builds the settings tab as two columns of titled option groups inside a scroll pane. Each check
 * box starts from the current value in Settings and passes each later change to a setter; some
 * setters also update other parts of the UI right away. The language combo box is preselected by
 * matching each option's language code against the stored language, and it writes the code back
 * when the choice changes. The shared-deck check box is kept in a field so that
 * setUseSharedDeckLocked can disable it after construction.
 */
package open.batoru.ui.settings;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import open.batoru.Settings;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.ThemeController;
import open.batoru.ui.UI;
import open.batoru.ui.UITab;

/**
 * The settings tab: the options of {@link Settings} that the player chooses here, each saved to settings.cfg when changed.
 */
public class UITabSettings extends UITab {
    /**
     * Unlike the other options, this one is kept after construction so that it can be locked while
     * a room is created or joined.
     */
    private final CheckBox checkUseSharedDeck;

    public UITabSettings() {
        super();

        final Settings settings = Settings.INSTANCE;

        //column::left
        final VBox groupGame = createGroup("UI_SETTINGS_GROUP_GAME",
                createOption("UI_SETTINGS_PHASE_ANIMATION", settings.shouldPlayPhaseAnimation(), settings::setShouldPlayPhaseAnimation),
                createOption("UI_SETTINGS_ALWAYS_SHOW_IMAGESET", settings.shouldAlwaysShowImageSetInPreview(), set -> {
                    // Besides storing the choice, this updates the deck tab's card preview at
                    // once, so its image-set text follows the new value without waiting for
                    // another preview.
                    settings.setShouldAlwaysShowImageSetInPreview(set);
                    UI.getTabDeck().getCardPreview().updateCardImageSetTextVisibility(set);
                }),
                createOption("UI_SETTINGS_AUTO_SAVE_REPLAYS", settings.shouldAutoSaveReplays(), settings::setShouldAutoSaveReplays),
                createOption("UI_SETTINGS_MUTE_GAME_CHAT", settings.shouldMuteInGameChat(), settings::setShouldMuteInGameChat));

        final VBox groupAutoConfirm = createGroup("UI_SETTINGS_GROUP_AUTO_CONFIRM",
                createOption("UI_SETTINGS_AUTO_CONFIRM_SIGNI", settings.shouldAutoConfirmSIGNIPlacement(), settings::setShouldAutoConfirmSIGNIPlacement),
                createOption("UI_SETTINGS_AUTO_CONFIRM_SPELL", settings.shouldAutoConfirmSpellUsage(), settings::setShouldAutoConfirmSpellUsage),
                createOption("UI_SETTINGS_AUTO_CONFIRM_ACTION", settings.shouldAutoConfirmActionActivation(), settings::setShouldAutoConfirmActionActivation),
                createOption("UI_SETTINGS_AUTO_CONFIRM_LRIG", settings.shouldAutoConfirmUseFromLRIGDeck(), settings::setShouldAutoConfirmUseFromLRIGDeck),
                createOption("UI_SETTINGS_AUTO_CONFIRM_TARGETS", settings.shouldAutoConfirmChosenCards(), settings::setShouldAutoConfirmChosenCards));

        final VBox groupAutoSkip = createGroup("UI_SETTINGS_GROUP_AUTO_SKIP",
                createOption("UI_SETTINGS_AUTO_SKIP_CUTIN", settings.shouldAutoSkipCutInResponse(), settings::setShouldAutoSkipCutInResponse),
                createOption("UI_SETTINGS_AUTO_SKIP_SIGNI", settings.shouldAutoSkipSIGNIAttackPhase(), settings::setShouldAutoSkipSIGNIAttackPhase),
                createOption("UI_SETTINGS_AUTO_SKIP_LRIG", settings.shouldAutoSkipLRIGAttackPhase(), settings::setShouldAutoSkipLRIGAttackPhase));

        final VBox columnLeft = new VBox(20, groupGame, groupAutoConfirm, groupAutoSkip);

        //column::right
        final ComboBox<String> boxLanguage = new ComboBox<>(LanguageParser.OPTION_LANGUAGES);
        // Only the code part of each option, cut by getLanguageCode, is compared with the stored
        // language; if no option matches, nothing is selected.
        boxLanguage.getItems().stream()
                .filter(option -> getLanguageCode(option).equals(settings.getGameLanguage()))
                .findFirst()
                .ifPresent(boxLanguage.getSelectionModel()::select);
        // The listener is added after the preselection, so selecting the stored language does not
        // write it back. A null value, which occurs when the selection is cleared, is ignored so
        // the stored language is kept.
        boxLanguage.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (newValue != null) settings.setGameLanguage(getLanguageCode(newValue));
        });
        final Label labelLanguage = new Label(LanguageParser.getString("UI_SETTINGS_LANGUAGE"));
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the label keeps its full text
        // width instead of being shortened when the row is narrow.
        labelLanguage.setMinWidth(Double.NEGATIVE_INFINITY);
        final HBox containerLanguage = new HBox(5, labelLanguage, boxLanguage);
        containerLanguage.setAlignment(Pos.CENTER_LEFT);
        final Label labelLanguageRestart = new Label(LanguageParser.getString("UI_SETTINGS_LANGUAGE_RESTART"));

        final VBox groupInterface = createGroup("UI_SETTINGS_GROUP_INTERFACE",
                containerLanguage, labelLanguageRestart,
                createOption("UI_SETTINGS_DARK_THEME", settings.isUsingDarkTheme(), set -> {
                    // The order matters: the choice is stored, then the theme is applied to the
                    // scene, then the deck tab is brought in line with it.
                    settings.setUseDarkTheme(set);
                    ThemeController.applyTheme(set);
                    UI.getTabDeck().syncWithTheme(set);
                }));

        final VBox groupNotifications = createGroup("UI_SETTINGS_GROUP_NOTIFICATIONS",
                createOption("UI_SETTINGS_NOTIFY_WINDOW_FLASH", settings.isNotificationWindowFlashEnabled(), settings::setNotificationWindowFlashEnabled),
                createOption("UI_SETTINGS_NOTIFY_ALERT_SOUND", settings.isNotificationAlertSoundEnabled(), settings::setNotificationAlertSoundEnabled));

        // Assigned inside the constructor because the field is final.
        checkUseSharedDeck = createOption("UI_SETTINGS_USE_SHARED_DECK", settings.isUsingSharedDeck(), settings::setIsUsingSharedDeck);
        final VBox groupDeck = createGroup("UI_SETTINGS_GROUP_DECK", checkUseSharedDeck);

        final VBox columnRight = new VBox(20, groupInterface, groupNotifications, groupDeck);

        final HBox content = new HBox(40, columnLeft, columnRight);
        content.setPadding(new Insets(10));

        final ScrollPane container = new ScrollPane(content);
        // The content is stretched to the viewport's width, so the columns use the pane's width
        // and the pane scrolls only when the groups are taller than it.
        container.setFitToWidth(true);
        addToTab(container, UITab.Position.CENTER, new Insets(10, 20, 10, 20));
    }

    /**
     * Use this method to lock the "use shared deck" option, while a room is created or joined.
     * @param locked true to disable the option, false to enable it again.
     */
    public void setUseSharedDeckLocked(final boolean locked) {
        checkUseSharedDeck.setDisable(locked);
    }

    /**
     * Puts the options under a bold title, using the font named by the UI_FONT language string,
     * with 8 pixels between rows.
     */
    private static VBox createGroup(final String tokenTitle, final Node... options) {
        final Label labelTitle = new Label(LanguageParser.getString(tokenTitle));
        labelTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));

        final VBox group = new VBox(8, labelTitle);
        group.getChildren().addAll(options);
        return group;
    }

    /**
     * The selection is set before the listener is attached, so building the tab does not call the
     * setter. After that, every change calls the setter, including changes made from code.
     */
    private static CheckBox createOption(final String tokenText, final boolean selected, final Consumer<Boolean> setter) {
        final CheckBox checkBox = new CheckBox(LanguageParser.getString(tokenText));
        checkBox.setSelected(selected);
        checkBox.selectedProperty().addListener((ov, oldValue, newValue) -> setter.accept(newValue));
        return checkBox;
    }

    /**
     * Keeps the text before the first " (": an option "abc (Xyz)" gives "abc", and an option
     * without " (" is returned whole.
     */
    private static String getLanguageCode(final String option) {
        final int end = option.indexOf(" (");
        return end != -1 ? option.substring(0, end) : option;
    }
}
