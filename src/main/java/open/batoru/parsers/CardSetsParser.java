package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class parses the card set names information.
 */
public final class CardSetsParser {
    private static final List<String> listSets = new ArrayList<>();

    /**
     * Loads the set names from cardsets.list file.
     */
    public static void load() {
        try (BufferedReader reader = Files.newBufferedReader(Path.of("cardsets.list"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without '=' are skipped, so blank lines and free text never become
                // options.
                if (line.indexOf('=') == -1) {
                    continue;
                }

                // Every '=' becomes ": ", so "SET=Name" gives "SET: Name".
                listSets.add(line.replace("=", ": "));
            }
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load cardsets.list file.");
        }
    }

    /**
     * Use this method to retrieve all card set names.
     * @return the list of card set names.
     */
    public static List<String> getSetsAsOptionArray() {
        // This is a read-only view of the live list, so entries added by a later load still show
        // through it.
        return Collections.unmodifiableList(listSets);
    }

    /**
     * Use this method to retrieve the card set name only.
     * @param optionString the optionString retrieved using <code>getSetsAsOptionArray()</code> method.
     * @return the part of the option string before the ": " separator.
     */
    public static String getSetPrefix(final String optionString) {
        // Cuts at the first ": ". A string without one makes indexOf return -1, and substring then
        // throws.
        return optionString.substring(0, optionString.indexOf(": "));
    }

    private CardSetsParser() {}
}
