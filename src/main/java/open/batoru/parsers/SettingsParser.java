package open.batoru.parsers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * This class parses the settings information.
 */
public class SettingsParser {
    private final Properties settings = new Properties();

    /**
     * Defaults are set first and the file is loaded over them. Keys missing from settings.cfg keep
     * their defaults, and a missing file leaves only the defaults.
     */
    public SettingsParser() {
        // initialize defaults
        loadDefaults();

        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(Path.of("settings.cfg")))) {
            settings.load(reader);
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load settings.cfg file. Using defaults instead.");
        }
    }

    /**
     * Use this method to initialize the {@link Properties} instance with the default settings.
     */
    private void loadDefaults() {
        // Every key the program may update must appear here or in the file, because updateValue
        // only replaces existing keys. All values are strings, and an empty string stands for a
        // setting with no stored value yet.
        settings.setProperty("ANI_SPEED", "0.25");
        settings.setProperty("PLAY_ANI_PHASE", "1");
        settings.setProperty("ALWAYS_SHOW_PREVIEW_IMAGESET", "0");
        settings.setProperty("AUTO_SAVE_REPLAYS", "0");
        settings.setProperty("MUTE_GAME_CHAT", "0");

        settings.setProperty("AUTO_CONFIRM_SIGNI", "1");
        settings.setProperty("AUTO_CONFIRM_SPELL", "1");
        settings.setProperty("AUTO_CONFIRM_ACTION", "1");
        settings.setProperty("AUTO_CONFIRM_LRIG", "1");
        settings.setProperty("AUTO_CONFIRM_TARGETS", "1");
        settings.setProperty("AUTO_SKIP_CUTIN", "1");
        settings.setProperty("AUTO_SKIP_SIGNI", "0");
        settings.setProperty("AUTO_SKIP_LRIG", "0");
        settings.setProperty("EXPAND_ENER_PAY", "0");
        settings.setProperty("REORDER_AT_ONCE", "0");

        settings.setProperty("DECK", "decks/WX24D1_WhiteAltHope.deck");
        settings.setProperty("USE_SHARED_DECK", "0");
        settings.setProperty("LANG", "en");
        settings.setProperty("UI_THEME", "default");
        settings.setProperty("UI_CARD_TEXT_SIZE", "10");

        settings.setProperty("LAST_ROOM_DESC", "");
        settings.setProperty("LAST_ROOM_FORMAT", "2");
        settings.setProperty("LAST_ROOM_START_PLAYER", "0");
        settings.setProperty("LAST_ROOM_TIME_LIMIT", "0");
        settings.setProperty("LAST_ROOM_TIME_LIMIT_PER_TURN_VALUE", "3");
        settings.setProperty("LAST_ROOM_TIME_LIMIT_PER_GAME_VALUE", "20");
        settings.setProperty("LAST_ROOM_TIME_LIMIT_TOURNAMENT_VALUE", "30");
        settings.setProperty("LAST_ROOM_FLAGS", "3");
        settings.setProperty("LAST_DECK_FORMAT", "0");

        settings.setProperty("LAST_PROFILE_HISTORY", "0");
        settings.setProperty("LAST_PROFILE_HIDE_1GAME", "0");
        settings.setProperty("LAST_PROFILE_HIDE_LOWLVLRIG", "0");
        settings.setProperty("LAST_PROFILE_COLLAPSED_FORMATS", "");
        settings.setProperty("LAST_PROFILE_COLLAPSED_LRIG", "");

        settings.setProperty("NOTIFY_WINDOW_FLASH", "1");
        settings.setProperty("NOTIFY_ALERT_SOUND", "1");

        settings.setProperty("LAST_AUTH_REMEMBER_USERNAME", "");
        settings.setProperty("LAST_AUTH_REMEMBER_KEY", "");

        settings.setProperty("SURVEY_DONE", "0");

        settings.setProperty("WINDOW_REMEMBER", "1");
        settings.setProperty("WINDOW_X", "");
        settings.setProperty("WINDOW_Y", "");
        settings.setProperty("WINDOW_WIDTH", "");
        settings.setProperty("WINDOW_HEIGHT", "");
        settings.setProperty("WINDOW_MAXIMIZED", "0");

        settings.setProperty("SV_HOST_ADDRESS", "203.0.113.10");
        settings.setProperty("SV_HOST_URL", "https://game-server.example");
    }

    /**
     * Use this method to write (save) changes made to the settings into settings.cfg file.
     */
    public void writeSettings() {
        // Writes every key, defaults included, so the file holds all default keys after the first
        // save. store also writes a timestamp comment line.
        try (FileWriter writer = new FileWriter("settings.cfg")) {
            settings.store(writer, null);
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Use this method to retrieve the settings value as string.
     * @param key the setting property key.
     * @return the settings property value.
     */
    public String getValue(final String key) {
        // Returns null for a key that is neither a default nor in the file.
        return settings.getProperty(key);
    }

    /**
     * Use this method to retrieve the settings value as integer.
     * @param key the setting property key.
     * @return the settings property value.
     */
    public int getIntegerValue(final String key) {
        // Use only with keys holding integers. An empty value such as the WINDOW_X default, or an
        // unknown key, throws NumberFormatException.
        return Integer.parseInt(settings.getProperty(key));
    }

    /**
     * Use this method to retrieve the settings value as double.
     * @param key the setting property key.
     * @return the settings property value.
     */
    public double getDoubleValue(final String key) {
        // An empty value throws NumberFormatException, and an unknown key throws
        // NullPointerException.
        return Double.parseDouble(settings.getProperty(key));
    }

    /**
     * Use this method to update the settings property value by key.
     * @param key the setting property key.
     * @param value the setting property value.
     */
    public void updateValue(final String key, final String value) {
        // replace only changes keys already present. A new key is ignored and never saved.
        settings.replace(key, value);
    }
}
