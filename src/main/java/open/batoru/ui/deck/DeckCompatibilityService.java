/*
 * Returns the first localized alert that explains why a deck cannot be used, or an empty result
 * when it can. The checks run in order: the deck's valid status against the two allow flags, then
 * play format compatibility, then format-restricted cards.
 */
package open.batoru.ui.deck;

import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

public class DeckCompatibilityService {

    public Optional<String> getCompatibilityMessage(Deck deck, boolean allowedUnreleased, boolean allowedUnrestricted, CardConst.PlayFormat playFormat) {
        switch (deck.getValidStatus()) {
            case UNRELEASED:
                if (!allowedUnreleased) {
                    return Optional.of(LanguageParser.getString("UI_ALERT_DECK_UNRELEASED"));
                }
                break;
            case RESTRICTED:
                if (!allowedUnrestricted) {
                    return Optional.of(LanguageParser.getString("UI_ALERT_DECK_RESTRICTED"));
                }
                break;
            case READY:
                break;
            default:
                // Any status other than the three listed returns the connect alert at once.
                return Optional.of(LanguageParser.getString("UI_ALERT_CONNECT_DECK"));
        }

        if (!deck.isPlayFormatCompatible(playFormat)) {
            return Optional.of(LanguageParser.getString("UI_ALERT_DECK_FORMAT"));
        }

        // The RESTRICTED message is reused here, so a deck that passed the status check still
        // fails without allowedUnrestricted if the format restricts some of its cards.
        if (!allowedUnrestricted && deck.containsFormatRestrictedCards(playFormat)) {
            return Optional.of(LanguageParser.getString("UI_ALERT_DECK_RESTRICTED"));
        }
        return Optional.empty();
    }
}
