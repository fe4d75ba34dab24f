/*
 * Logs a card turning face up or face down. The constructor records the card, the optional source
 * card and the optional ability description, and each entry is a left-pointing LogEntryCard built
 * from them.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

public class LogEventFlip extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final CardConst.CardFace cardFace;

    private boolean isOwnCardSource;
    private String imageSetSource;
    private boolean isSelfSource;

    private String abilityDescription;

    public LogEventFlip(CardIndex caller, CardIndex source, Ability sourceAbility, CardConst.CardFace cardFace) {
        this.isOwnCard = CardIndex.isOwnCard(caller);

        this.imageSet = caller.getImageSet();
        this.cardName = caller.getCardReference().getName();

        this.cardFace = cardFace;

        // Without a source, the source fields stay false and null. isSelfSource is true only when
        // caller and source are the same CardIndex object.
        if (source != null) {
            this.isOwnCardSource = CardIndex.isOwnCard(source);
            this.imageSetSource = source.getImageSet();
            this.isSelfSource = caller == source;
        }

        if (sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        // The const, cost and guard flags are always passed as false here. A BACK face selects the
        // face-down text; any other value, null included, selects the face-up text.
        return new LogEntryCard(isOwnCard, imageSet, cardName,
                    isOwnCardSource, imageSetSource, isSelfSource, abilityDescription,
                    false, false, false,
                    LanguageParser.getString(cardFace == CardConst.CardFace.BACK ? "UI_GAME_LOG_CARD_FACEDOWN" : "UI_GAME_LOG_CARD_FACEUP"),
                    LogEntryCard.ArrowsDirection.LEFT);
    }
}
