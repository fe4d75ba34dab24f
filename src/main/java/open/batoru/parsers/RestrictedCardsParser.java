package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;

/**
 * This class parses the restricted cards information.
 */
public final class RestrictedCardsParser {
    /**
     * Enumeration of the card restriction types.
     */
    public enum RestrictType {
        NONE("CATALOG_FILTER_ANY"),
        UP_TO_TWO("CATALOG_FILTER_RESTRICT_UP_TO_TWO"),
        DISABLED("CATALOG_FILTER_RESTRICT_DISABLED"),
        TOKEN("CATALOG_FILTER_RESTRICT_TOKEN");

        public final String label;

        RestrictType(final String label) {
            // Labels are resolved once, when the enum is first used, so the language must be
            // loaded before then. Otherwise each label equals its key.
            this.label = LanguageParser.getString(label);
        }
    }

    /**
     * Enumeration of the special card restriction types.
     */
    public enum SpecialRestrictType {
        SIMULTANEOUS,
        UNRELEASED
    }

    /**
     * Loads restricted cards information from restricted.list file.
     */
    public static void load() {
        // Line format is IMAGESET=VALUE, optionally followed by a space and free text.
        try (BufferedReader file = Files.newBufferedReader(Path.of("restricted.list"))) {
            String line;
            while ((line = file.readLine()) != null) {
                // check if line is empty or a comment.
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }

                int token = line.indexOf("=");
                if (token == -1) {
                    continue;
                }

                String imageSet = line.substring(0, token);
                Card cardObject = CardLoader.getCardByImageSet(imageSet);
                // Lines naming a card that is not loaded are skipped.
                if (cardObject == null) {
                    continue;
                }

                int tokenComment = line.indexOf(" ");
                // The value runs from after '=' to the first space in the line, so "A-001=2 note"
                // gives "2".
                String value = line.substring(token + 1, tokenComment != -1 ? tokenComment : line.length());
                switch (value) {
                    case "2" -> cardObject.setBanlistRestriction(RestrictType.UP_TO_TWO);
                    case "0" -> cardObject.setBanlistRestriction(RestrictType.DISABLED);
                    case "T" -> cardObject.setBanlistRestriction(RestrictType.TOKEN);
                    // Any other value is read as a second card's image set. The two cards are
                    // marked as restricted together, each on the other, and an unknown image set
                    // is ignored.
                    default -> {
                        Card cardObjectOther = CardLoader.getCardByImageSet(value);
                        if (cardObjectOther != null) {
                            cardObject.addBanlistSimultaneousCard(cardObjectOther);
                            cardObjectOther.addBanlistSimultaneousCard(cardObject);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Only the message is printed; lines read before the error keep their effect.
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Use this method to construct the warning text for the LRIG limit mismatch tooltip.
     * @return the LRIG limit mismatch warning text.
     */
    public static String formatLRIGLimitMismatchWarningText() {
        return LanguageParser.getString("RESTRICT_INFO_LRIG");
    }

    /**
     * Use this method to construct the tooltip text for the restricted card.
     * @param restrictType the {@link RestrictType} value.
     * @return the restrict tooltip text.
     */
    public static String formatRestrictTooltipText(final RestrictType restrictType) {
        String tooltipText;
        // Every type except UP_TO_TWO, NONE included, uses the disabled text. TOKEN also gets its
        // label put in front.
        if (restrictType != RestrictType.UP_TO_TWO) {
            tooltipText = LanguageParser.getString("RESTRICT_INFO_DISABLED");
            if (restrictType == RestrictType.TOKEN) {
                tooltipText = LanguageParser.getString("CATALOG_FILTER_RESTRICT_TOKEN") + ". " + tooltipText;
            }
        } else {
            // Shows the limit of 2 followed by the DIVA format label in parentheses.
            tooltipText = LanguageParser.getFormattedString("RESTRICT_INFO_COUNT", 2) + " (" + CardConst.PlayFormat.DIVA.label + ")";
        }
        return tooltipText;
    }

    /**
     * Use this method to construct the tooltip text for the simultaneously restricted cards.
     * @param cardObject the card object for this card.
     * @return the card simultaneous restrict tooltip text.
     */
    public static String formatSimultaneousRestrictTooltipText(final Card cardObject) {
        StringBuilder tooltipText = new StringBuilder(LanguageParser.getString("RESTRICT_INFO_SIMULTANEOUS") + "\n");
        for (Card cardObjectOther : cardObject.getBanlistSimultaneousList()) {
            tooltipText.append("- ").append(cardObjectOther.getName()).append("\n");
        }
        return tooltipText.toString();
    }

    /**
     * Use this method to construct the tooltip text for the special restricted card.
     * @param deck the player deck.
     * @param imageSet the card image set code to retrieve the restrict label.
     * @return the card special restrict tooltip text.
     */
    public static String formatSpecialRestrictTooltipText(final Deck deck, final String imageSet) {
        return LanguageParser.getString("RESTRICT_INFO_SPECIAL") + "\n" + deck.getSpecialRestrictText(imageSet);
    }

    private RestrictedCardsParser() {}
}
