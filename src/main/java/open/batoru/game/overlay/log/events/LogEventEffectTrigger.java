/*
 * Logs an ability triggering. The constructor copies the card image, name and description and also
 * keeps the Ability object itself. A LogEventEffectResolve created right after this event compares
 * against that object and, on a match, builds a compact entry.
 */
package open.batoru.game.overlay.log.events;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Disposable;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.parsers.LanguageParser;

public class LogEventEffectTrigger extends LogEvent implements Disposable {
    /**
     * Not final because dispose clears it. LogEventEffectResolve compares it by reference.
     */
    private Ability ability;
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final String abilityDescription;

    public LogEventEffectTrigger(Ability ability) {
        this.ability = ability;

        CardIndex cardIndex = ability.getSourceCardIndex();
        this.isOwnCard = CardIndex.isOwnCard(cardIndex);

        // If the card index has no image set or card reference, the values cached on the ability
        // are used.
        this.imageSet = cardIndex.getImageSet() != null ? cardIndex.getImageSet() :
                ability.getCachedSourceCardImageSet();

        this.cardName = cardIndex.getCardReference() != null ? cardIndex.getCardReference().getName() :
                ability.getCachedSourceCardName();
        this.abilityDescription = DescriptionParser.getAbilityDescription(ability);
    }

    @Override
    public LogEntry createNewLogEntry() {
        LogEntryAbility entry = new LogEntryAbility(isOwnCard, imageSet, cardName, abilityDescription,
                "\ud83d\udca1 " + LanguageParser.getString("UI_GAME_LOG_ABILITY_TRIGGER") + ":");

        entry.setBackground(new Background(new BackgroundFill(Color.rgb(128, 128, 0, 0.2), null, null)));

        return entry;
    }

    public Ability getAbility() {
        return this.ability;
    }

    @Override
    public void dispose() {
        super.dispose();
        this.ability = null;
    }
}
