/*
 * Logs a card growing. The event's caller is the new card and its source is the old one, and both
 * cards' ownership, image and level are copied at construction. The entry shows the new card with
 * the old one beside it, the new card's location icon in the header, and the level change.
 */
package open.batoru.game.overlay.log.events;

import javafx.scene.paint.Color;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.EventGrow;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

public class LogEventGrow extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final GameConst.CardLocation location;
    private final int level;

    private final boolean isOwnCardSource;
    private final String imageSetSource;
    private final int levelSource;

    private String abilityDescription;

    public LogEventGrow(EventGrow event) {
        CardIndex cardIndexNew = event.getCaller().getSourceCardIndex();
        CardIndex cardIndexOld = event.getSource().getSourceCardIndex();

        this.isOwnCard = CardIndex.isOwnCard(cardIndexNew);
        this.imageSet = cardIndexNew.getImageSet();
        this.cardName = cardIndexNew.getCardReference().getName();
        this.location = cardIndexNew.getLocation();
        // Levels are read at construction, so the entry keeps the values from the moment of
        // growth.
        this.level = cardIndexNew.getIndexedInstance().getLevel().getValue();

        this.isOwnCardSource = CardIndex.isOwnCard(cardIndexOld);
        this.imageSetSource = cardIndexOld.getImageSet();
        this.levelSource = cardIndexOld.getIndexedInstance().getLevel().getValue();

        if (event.getSourceAbility() != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(event.getSourceAbility());
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        // isSelfSource is always false here, and the const, cost and guard flags are all passed as
        // false.
        LogEntryCard entry = new LogEntryCard(isOwnCard, imageSet, cardName,
                isOwnCardSource, imageSetSource, false, abilityDescription,
                false, false, false,
                LanguageParser.getString("UI_GAME_LOG_CARD_GROW") + " " + GameConst.CardLocation.getIconByLocation(this.location),
                LogEntryCard.ArrowsDirection.LEFT);

        // Prints the new level in khaki, then a separator glyph, then the old level. Growing from
        // level 2 to 3 shows "3", the glyph, then "2".
        entry.addText(String.valueOf(level), Color.KHAKI);
        entry.addText("\ud83e\udc2c");
        entry.addText(String.valueOf(levelSource));

        return entry;
    }
}
