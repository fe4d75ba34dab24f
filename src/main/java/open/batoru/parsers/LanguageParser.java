package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.text.Font;

/**
 * This class parses the language information.
 */
public final class LanguageParser {
    private static final Properties tokensML = new Properties();
    private static Collator collator;

    /**
     * Entries look like "en (English)" and are sorted in plain string order.
     */
    public static final ObservableList<String> OPTION_LANGUAGES = FXCollections.observableArrayList();

    /**
     * Use this method to gather all available language files.
     */
    public static void gatherAvailableLanguages() {
        Path pathLang = Path.of("lang/");
        try (Stream<Path> stream = Files.list(pathLang)) {
            stream.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".txt"))
                    .forEach(path -> {
                        // replace drops every ".txt" in the name, not only the extension.
                        String filename = path.getFileName().toString().replace(".txt", "");
                        // Stays "?" when the first line is not a LANG_DISPLAY= entry or reading
                        // fails. The file is still listed either way.
                        String langDisplay = "?";

                        try (BufferedReader reader = Files.newBufferedReader(path)) {
                            String firstLine = reader.readLine();
                            if (firstLine != null && firstLine.startsWith("LANG_DISPLAY=")) {
                                langDisplay = firstLine.substring("LANG_DISPLAY=".length());
                            }
                        } catch (IOException ex) {
                            System.err.println("Warning: Invalid lang file: " + filename);
                        }

                        OPTION_LANGUAGES.add(filename + " (" + langDisplay + ")");
                    });
            Collections.sort(OPTION_LANGUAGES);
        } catch (IOException ex) {
            System.err.println("Error: Couldn't read language files. (" + ex.getMessage() + ")");
        }
    }

    /**
     * Use this method to load the language file.
     * @param lang the lang code for the language file to load.
     */
    public static void load(final String lang) {
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(Path.of("lang/" + lang + ".txt")))) {
            // Properties.load adds to the existing keys without clearing them, so keys absent from
            // this file keep values from an earlier load.
            tokensML.load(reader);

            // UI_FONT may list several comma-separated fallbacks. It is rewritten to the first one
            // installed, and keeps the full list when none is installed.
            String listFonts = tokensML.getProperty("UI_FONT");
            if (listFonts != null) {
                String[] fonts = listFonts.split(",");
                for (String name : fonts) {
                    name = name.trim();
                    // check if font is installed in the system
                    if (Font.getFontNames().contains(name)) {
                        tokensML.setProperty("UI_FONT", name);
                        break;
                    }
                }
            }

            String localeTag = tokensML.getProperty("LANG_LOCALE_TAG");
            // LANG_LOCALE_TAG wins when present; otherwise the file's own code is used as the
            // language tag.
            collator = Collator.getInstance(Locale.forLanguageTag(localeTag != null ? localeTag : lang));
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load lang file (" + lang + ").");
            // The "en" check limits the fallback to a single retry. If "en" also fails, the
            // collator keeps its previous value, which is null on a first load.
            if (!lang.equals("en")) {
                System.err.println("Warning: Loading English (en) as the default language...");
                load("en");
            }
        }
    }

    /**
     * Use this method to check if a language token exists in one of the lang files.
     * @param token the lang token.
     * @return true if a lang token doesn't exist, false if it exists.
     */
    public static boolean isStringUndefined(final String token) {
        return !tokensML.containsKey(token);
    }

    /**
     * Use this method to retrieve the language string associated with the lang token.
     * @param token the lang token.
     * @return the constructed text string for the UI.
     */
    public static String getString(final String token) {
        // A missing token comes back as the token itself, so the UI shows the key rather than
        // null.
        return tokensML.getProperty(token) != null ? tokensML.getProperty(token) : token;
    }

    /**
     * Use this method to retrieve the language string associated with the lang token.
     * @param token the lang token.
     * @param value the value to replace the "$1" string.
     * @return the constructed text string for the UI.
     */
    public static String getFormattedString(final String token, final int value) {
        String string = getString(token);
        // Replaces every "$1", so "Up to $1" with 2 gives "Up to 2". An empty translation falls
        // back to the token.
        return !string.isEmpty() ? string.replace("$1", String.valueOf(value)) : token;
    }

    /**
     * Use this method to retrieve the {@link Collator} instance associated with the loaded lang.
     * @return the {@link Collator} instance.
     */
    public static Collator getCollator() {
        return collator;
    }

    private LanguageParser() {}
}
