/*
 * Drives the settings tab of the running client on the JavaFX thread. Each listed checkbox starts
 * from its saved value and writes its change to the settings file. The language combo box saves
 * LANG, the dark theme checkbox toggles the dark stylesheet and UI_THEME, and the shared deck
 * option is disabled along with room creation. The settings file bytes are read before the client
 * starts and written back afterwards, and the tab shown before is selected again.
 */
package open.batoru.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Map.entry;

import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.ClientHarness;
import open.batoru.Main;
import open.batoru.Settings;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.SettingsParser;
import open.batoru.ui.UI;
import open.batoru.ui.UITab;
import open.batoru.ui.rooms.RoomsControlsCreate;

/**
 * The settings tab as UI.init builds it in the running client.
 */
class UITabSettingsTest
{
    /**
     * The settings file's bytes from before the client started, written back in restore so the
     * tests leave no changes.
     */
    private static byte[] savedSettings;
    /**
     * The tab shown before the tests, selected again once they end.
     */
    private static UITab previousTab;

    @BeforeAll
    static void showSettingsTab() throws Exception
    {
        // Read before start so that the restored file is the one from before the client touched
        // it.
        savedSettings = ClientHarness.readSettingsFile();
        ClientHarness.start();
        ClientHarness.runOnFX(() -> {
            previousTab = UI.getCurrentTab();
            UI.selectTab(UI.getTabSettings());
            // CSS and layout are applied so the controls have their skins and style classes before
            // lookupAll searches for ".check-box".
            Main.getStage().getScene().getRoot().applyCss();
            Main.getStage().getScene().getRoot().layout();
        });
    }

    @AfterAll
    static void restore() throws Exception
    {
        ClientHarness.runOnFX(() -> UI.selectTab(previousTab));
        ClientHarness.restoreSettingsFile(savedSettings);
    }

    /**
     * Finds the checkbox whose label is the translated text of the token, and fails with an
     * AssertionError naming the token if there is none.
     */
    private static CheckBox option(final String token)
    {
        return UI.getTabSettings().getTabRoot().lookupAll(".check-box").stream()
                .map(CheckBox.class::cast)
                .filter(box -> box.getText().equals(LanguageParser.getString(token)))
                .findFirst().orElseThrow(() -> new AssertionError("no option " + token));
    }

    @Test
    void eachOptionStartsFromTheSavedValueAndSavesItsChange() throws Exception
    {
        // Maps each checkbox's language token to the settings key it stores.
        final Map<String, String> keys = Map.ofEntries(
                entry("UI_SETTINGS_PHASE_ANIMATION", "PLAY_ANI_PHASE"),
                entry("UI_SETTINGS_ALWAYS_SHOW_IMAGESET", "ALWAYS_SHOW_PREVIEW_IMAGESET"),
                entry("UI_SETTINGS_AUTO_SAVE_REPLAYS", "AUTO_SAVE_REPLAYS"),
                entry("UI_SETTINGS_MUTE_GAME_CHAT", "MUTE_GAME_CHAT"),
                entry("UI_SETTINGS_AUTO_CONFIRM_SIGNI", "AUTO_CONFIRM_SIGNI"),
                entry("UI_SETTINGS_AUTO_CONFIRM_SPELL", "AUTO_CONFIRM_SPELL"),
                entry("UI_SETTINGS_AUTO_CONFIRM_ACTION", "AUTO_CONFIRM_ACTION"),
                entry("UI_SETTINGS_AUTO_CONFIRM_LRIG", "AUTO_CONFIRM_LRIG"),
                entry("UI_SETTINGS_AUTO_CONFIRM_TARGETS", "AUTO_CONFIRM_TARGETS"),
                entry("UI_SETTINGS_AUTO_SKIP_CUTIN", "AUTO_SKIP_CUTIN"),
                entry("UI_SETTINGS_AUTO_SKIP_SIGNI", "AUTO_SKIP_SIGNI"),
                entry("UI_SETTINGS_AUTO_SKIP_LRIG", "AUTO_SKIP_LRIG"),
                entry("UI_SETTINGS_NOTIFY_WINDOW_FLASH", "NOTIFY_WINDOW_FLASH"),
                entry("UI_SETTINGS_NOTIFY_ALERT_SOUND", "NOTIFY_ALERT_SOUND"),
                entry("UI_SETTINGS_USE_SHARED_DECK", "USE_SHARED_DECK"));

        ClientHarness.runOnFX(() -> keys.forEach((token, key) -> {
            final CheckBox box = option(token);
            final String saved = Settings.INSTANCE.getParser().getValue(key);
            // A box is selected exactly when its stored value is "1".
            assertEquals(saved.equals("1"), box.isSelected(), token);

            box.fire();
            // The value is read back through a new SettingsParser, not Settings.INSTANCE's parser,
            // and must have flipped: for example "1" becomes "0".
            assertEquals(saved.equals("1") ? "0" : "1", new SettingsParser().getValue(key), token);
            // A second fire flips the value back, so the option ends as it was saved.
            box.fire();
            assertEquals(saved, new SettingsParser().getValue(key), token);
        }));
        // Example: the 15 mapped options plus the dark theme checkbox make 16 checkboxes on the
        // tab.
        ClientHarness.runOnFX(() -> assertEquals(keys.size() + 1, UI.getTabSettings().getTabRoot().lookupAll(".check-box").size()));
    }

    @Test
    void languageChoiceIsSavedForTheNextStart() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            @SuppressWarnings("unchecked")
            final ComboBox<String> box = (ComboBox<String>) UI.getTabSettings().getTabRoot().lookup(".combo-box");
            final String current = box.getValue();
            // The combo box shows each language as its code followed by " (" and a name.
            assertTrue(current.startsWith(Settings.INSTANCE.getGameLanguage() + " ("));

            // A temporary option is added so that a choice can be saved without switching to a
            // real language; it is removed in finally.
            LanguageParser.OPTION_LANGUAGES.add("zz (Test)");
            try {
                box.getSelectionModel().select("zz (Test)");
                // Only the code before " (" is saved, so "zz (Test)" stores "zz".
                assertEquals("zz", new SettingsParser().getValue("LANG"));
            } finally {
                box.getSelectionModel().select(current);
                LanguageParser.OPTION_LANGUAGES.remove("zz (Test)");
            }
            // Selecting the original entry again restores LANG to the running language.
            assertEquals(Settings.INSTANCE.getGameLanguage(), new SettingsParser().getValue("LANG"));
        });
    }

    @Test
    void darkThemeSwitchAddsAndRemovesTheDarkStylesheet() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final CheckBox dark = option("UI_SETTINGS_DARK_THEME");
            final Scene scene = Main.getStage().getScene();
            assertEquals(Settings.INSTANCE.isUsingDarkTheme(), dark.isSelected());

            // Two fires bring the theme back to where it started; after each one the stylesheet
            // and UI_THEME must match the box.
            for (int i = 0; i < 2; i++) {
                dark.fire();
                assertEquals(dark.isSelected(), scene.getStylesheets().stream().anyMatch(css -> css.endsWith("/themes/dark.css")));
                assertEquals(dark.isSelected() ? "dark" : "default", new SettingsParser().getValue("UI_THEME"));
            }
        });
    }

    @Test
    void sharedDeckOptionIsLockedWhileRoomCreationIsDisabled() throws Exception
    {
        ClientHarness.runOnFX(() -> {
            final RoomsControlsCreate controlsCreate = UI.getTabRooms().getControls().getControlsCreate();
            final CheckBox sharedDeck = option("UI_SETTINGS_USE_SHARED_DECK");

            // Disabling room creation must lock the shared deck option, and enabling it unlocks it
            // again.
            controlsCreate.setRoomCreationEnabled(false);
            assertTrue(sharedDeck.isDisabled());
            controlsCreate.setRoomCreationEnabled(true);
            assertFalse(sharedDeck.isDisabled());
        });
    }
}
