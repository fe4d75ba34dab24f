/*
 * Records a targeting for rendering as a LogEntryTarget. It stores the targeted card's side, image
 * set, name and location, whether the source card is on the local side, and the role of the
 * targeting player.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryTarget;
import open.batoru.parsers.LanguageParser;

public class LogEventTarget extends LogEvent {

    private final Game.GamePlayerRole sourceTargetRole;

    private final boolean isTargetOwnCard;
    private final String targetImageSet;
    private final String targetCardName;
    private final GameConst.CardLocation targetLocation;

    /**
     * This is a boxed Boolean, so a missing source stays null rather than false when it is passed
     * to the entry.
     */
    private Boolean isSourceOwnCard;

    public LogEventTarget(EventTarget event) {
        this(event.getCallerCardIndex(), event.getSourceCardIndex(), event.getSourceTargetRole());
    }

    public LogEventTarget(CardIndex target, CardIndex source, Game.GamePlayerRole sourceTargetRole) {
        this.sourceTargetRole = sourceTargetRole;

        this.isTargetOwnCard = CardIndex.isOwnCard(target);
        this.targetImageSet = target.getImageSet();
        // Without a card reference, the name becomes the localized private label wrapped in angle
        // brackets.
        this.targetCardName = target.getCardReference() != null ? target.getCardReference().getName() : "<" + LanguageParser.getString("UI_GAME_LOG_CARD_PRIVATE") + ">";
        this.targetLocation = target.getLocation();

        if (source != null)
            this.isSourceOwnCard = CardIndex.isOwnCard(source);
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryTarget(isTargetOwnCard, targetImageSet, targetCardName, targetLocation, isSourceOwnCard, sourceTargetRole);
    }
}
