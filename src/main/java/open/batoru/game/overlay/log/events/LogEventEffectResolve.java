/*
 * Logs an ability resolving and decides at construction between a full entry and a compact one. If
 * the game log's last event is a LogEventEffectTrigger for the same Ability object, only ownership
 * is kept and the card fields stay null. Otherwise the image, name and description are copied and
 * shown with the resolve header.
 */
package open.batoru.game.overlay.log.events;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.events.EventActivateAbility;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class LogEventEffectResolve extends LogEvent {
    private final boolean isOwnCard;
    private String imageSet;
    private String cardName;
    private String abilityDescription;

    private boolean isCompactEntry;

    public LogEventEffectResolve(EventActivateAbility event) {
        CardIndex cardIndex = event.getCaller().getSourceCardIndex();
        this.isOwnCard = CardIndex.isOwnCard(cardIndex);

        // The last logged event is read at construction, so the result depends on what was logged
        // just before. The ability match is by reference, not by equality.
        if (UI.getTabGame().getFieldSceneOverlay().getGameLog().getLastLogEvent() instanceof LogEventEffectTrigger logEventEffectTrigger &&
                logEventEffectTrigger.getAbility() == event.getSourceAbility()) {
            this.isCompactEntry = true;
        } else {
            // If the card index has no image set or card reference, the image set and name cached
            // on the source ability are used.
            this.imageSet = cardIndex.getImageSet() != null ? cardIndex.getImageSet() :
                    event.getSourceAbility().getCachedSourceCardImageSet();

            this.cardName = cardIndex.getCardReference() != null ? cardIndex.getCardReference().getName() :
                    event.getSourceAbility().getCachedSourceCardName();
            this.abilityDescription = event.getSourceAbility().getCachedAbilityDescription();
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        LogEntryAbility entry;

        if (this.isCompactEntry) {
            entry = new LogEntryAbility(isOwnCard);
        } else {
            entry = new LogEntryAbility(isOwnCard, imageSet, cardName, abilityDescription,
                    "\ud83d\uddf2 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_RESOLVE") + ":");
        }

        // Uses the same tint as LogEventEffectTrigger, so trigger and resolve entries share one
        // background, whether compact or full.
        entry.setBackground(new Background(new BackgroundFill(Color.rgb(128, 128, 0, 0.2), null, null)));

        return entry;
    }
}
