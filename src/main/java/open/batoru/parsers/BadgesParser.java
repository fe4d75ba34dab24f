package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import open.batoru.ImageCache;

/**
 * This class parses the player badges information.
 */
public class BadgesParser {
    /**
     * Container for the badge properties.
     * @param title the badge title description text.
     * @param hexColor the rgb hex color for the badge background.
     * @param imageIcon the badge icon image shown on profile.
     */
    public record PlayerBadge(String title, String hexColor, Image imageIcon) {}

    /**
     * Keyed by badge id. A later line with the same id replaces the earlier one, and lookups for
     * an absent id get null.
     */
    private static final Map<Integer, PlayerBadge> mapBadges = new HashMap<>();

    /**
     * Loads the list of player badges from badges.dat file.
     */
    public static void load() {
        try (BufferedReader reader = Files.newBufferedReader(Path.of("badges.dat"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "7,Title,," still yields four
                // fields. Fields past the fourth are ignored.
                String[] args = line.split(",", -1);
                try {
                    // The id is parsed before the icon is fetched, so a line with a bad id never
                    // triggers an image lookup.
                    mapBadges.put(Integer.parseInt(args[0]),
                            new PlayerBadge(args[1], args[2], ImageCache.INSTANCE.getImageIcon("ui/badges/" + args[3])));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    System.err.println("Warning: Invalid badge format: " + line);
                }
            }
        } catch (IOException ex) {
            System.err.println("Warning: Failed to load badges.dat file.");
        }
    }

    /**
     * Use this method to retrieve badge properties.
     * @param badgeId the badge id associated with the particular badge.
     * @return the badge properties associated with the badge id.
     */
    public static PlayerBadge getBadge(final int badgeId) {
        return mapBadges.get(badgeId);
    }

    private BadgesParser() {}
}
