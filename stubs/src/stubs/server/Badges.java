/*
 * Stand-in for the game's server (not the real server): written only from what the client sends and expects.
 */
package stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users' badges: every user has every badge that {@code badges.dat} lists (lines {@code id,title,#color,icon}),
 * none shown at first. A user picks which ones are shown after the name and in what order (the profile's badge
 * edit); the client reads them from the username suffix {@code name@id@id}. Kept in memory only; thread-safe.
 */
public final class Badges {

    /** The badge list the client reads too, in its working folder. */
    public static final Path DEFAULT_FILE = Path.of("badges.dat");

    /** A user's badges in the order the profile shows them. */
    private record Choice(List<Integer> active, List<Integer> inactive) {}

    private final List<Integer> ids;
    private final Map<String, Choice> choices = new HashMap<>();

    /**
     * Reads the badge ids from a badge list.
     * @param file - The badge list; a missing file or a line without an id number gives no badge
     */
    public Badges(Path file) {
        Set<Integer> read = new LinkedHashSet<>();
        try {
            for (String line : Files.readAllLines(file)) {
                try {
                    read.add(Integer.parseInt(line.split(",", -1)[0].strip()));
                } catch (NumberFormatException ex) {
                    // not a badge line; the client skips it as well
                }
            }
        } catch (IOException ex) {
            System.err.println("Badges: " + file + " can't be read: " + ex.getMessage());
        }
        ids = List.copyOf(read);
    }

    /**
     * Returns a user's shown badges as the username suffix.
     * @param username - The username
     * @return {@code @id@id} in the chosen order, or "" when none is shown
     */
    public synchronized String getActive(String username) {
        return join(choice(username).active());
    }

    /**
     * Returns a user's badges that are not shown.
     * @param username - The username
     * @return {@code @id@id}, or ""
     */
    public synchronized String getInactive(String username) {
        return join(choice(username).inactive());
    }

    /**
     * Returns a username with the suffix of its shown badges, as names are sent to the clients.
     * @param username - The username
     * @return {@code name@id@id}, or the name alone
     */
    public String withBadges(String username) {
        return username + getActive(username);
    }

    /**
     * Sets which badges a user shows and in what order (the client sends them all, split in two lists).
     * @param username - The username
     * @param active - The shown badges, {@code @id@id}
     * @param inactive - The other badges, {@code @id@id}
     */
    public synchronized void edit(String username, String active, String inactive) {
        choices.put(username, new Choice(parse(active), parse(inactive)));
    }

    private Choice choice(String username) {
        return choices.getOrDefault(username, new Choice(List.of(), ids));
    }

    private static String join(List<Integer> badgeIds) {
        StringBuilder data = new StringBuilder();
        for (int id : badgeIds) data.append('@').append(id);
        return data.toString();
    }

    /** Reads {@code @id@id} (or ""). */
    private static List<Integer> parse(String data) {
        List<Integer> list = new ArrayList<>();
        for (String id : data.split("@"))
            if (!id.isEmpty()) list.add(Integer.parseInt(id));
        return list;
    }
}
