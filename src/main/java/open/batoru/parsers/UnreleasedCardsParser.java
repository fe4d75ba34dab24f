/*
 * Reads unreleased.list, where each line is a date, an equals sign and a card image set prefix,
 * and keeps only the entries whose date is still ahead of the current date in Tokyo. Entries that
 * are no longer in the future are dropped, and the file is rewritten without them. Each remaining
 * date is then stored on every card whose primary image set matches the prefix. The tooltip method
 * later reads that stored date back from the card. Cards get a date only if CardLoader already
 * holds them when load runs.
 */
package open.batoru.parsers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import open.batoru.data.Card;
import open.batoru.data.CardLoader;

/**
 * This class parses the unreleased cards information.
 */
public final class UnreleasedCardsParser {
    /**
     * Loads unreleased cards information from unreleased.list file.
     */
    public static void load() {
        try {
            Path path = Path.of("unreleased.list");
            List<String> lines = Files.readAllLines(path);

            Map<String, String> mapUnreleasedCards = new HashMap<>();
            ZoneId zone = ZoneId.of("Asia/Tokyo");
            LocalDate currentDate = LocalDate.now(zone);

            // Removing through the iterator shrinks the lines list itself, so the size check below
            // can tell whether anything was pruned.
            Iterator<String> it = lines.listIterator();
            int initialSize = lines.size();
            while (it.hasNext()) {
                String line = it.next();

                // Lines without '=' stay in the file but mark no card.
                int token = line.indexOf("=");
                if (token == -1) {
                    continue;
                }

                String date = line.substring(0, token);
                String prefix = line.substring(token + 1);

                // A malformed date throws and ends the whole load in the catch below, before the
                // file is rewritten or any card is marked.
                LocalDate releaseDate = LocalDate.parse(date);
                // An entry dated today is not before today, so it is treated as released and
                // removed.
                if (currentDate.isBefore(releaseDate)) {
                    mapUnreleasedCards.put(prefix, date);
                } else {
                    it.remove();
                }
            }

            if (lines.size() != initialSize) {
                Files.write(path, lines);
            }

            if (!mapUnreleasedCards.isEmpty()) {
                for (Card cardObject : CardLoader.getDataCardObjects()) {
                    String primaryImageSet = cardObject.getImageSets().getPrimaryImageSet();

                    // check exact match first
                    String date = mapUnreleasedCards.get(primaryImageSet);
                    // Only the last dash segment is stripped, so a prefix must match either the
                    // whole primary set or everything before its final dash.
                    if (date == null) {
                        // remove the suffix. e.g. P1-010-SP -> P1-010
                        int tokenPrefix = primaryImageSet.lastIndexOf("-");
                        if (tokenPrefix == -1) {
                            continue;
                        }
                        date = mapUnreleasedCards.get(primaryImageSet.substring(0, tokenPrefix));
                    }

                    if (date != null) {
                        cardObject.setReleaseDate(date);
                    }
                }
            }
        } catch (IOException | DateTimeParseException ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Use this method to construct the tooltip text for the unreleased card.
     * @param cardObject the card object for this card.
     * @return the card unreleased tooltip text.
     */
    public static String formatUnreleasedTooltipText(final Card cardObject) {
        return LanguageParser.getString("RESTRICT_INFO_UNRELEASED") + "\n" + cardObject.getReleaseDate();
    }

    private UnreleasedCardsParser() {}
}
