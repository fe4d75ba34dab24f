/*
 * Records a change to a card's power and renders it as a card log entry reading old value, arrow,
 * new value. The affected card, the optional source card, the ability and the cost context are all
 * copied when the object is built.
 */
package open.batoru.game.overlay.log.events;

import javafx.scene.paint.Color;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventPowerChanged;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

public class LogEventPowerChanged extends LogEvent {

    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private boolean isOwnCardSource;
    private String imageSetSource;
    private boolean isSelfSource;
    private String abilityDescription;
    private boolean abilityIsConst;
    private boolean hasCost;
    private boolean isGuard;

    private final double oldValue;
    private final double newValue;

    public LogEventPowerChanged(EventPowerChanged event, double oldValue) {
        // The affected card comes from the event's caller and must have a card reference, since
        // its name is read without a check.
        CardIndex cardIndex = event.getCaller().getSourceCardIndex();
        CardIndex source = event.getSourceCardIndex();

        this.isOwnCard = CardIndex.isOwnCard(cardIndex);
        this.imageSet = cardIndex.getImageSet();
        this.cardName = cardIndex.getCardReference().getName();
        if (source != null) {
            this.isOwnCardSource = CardIndex.isOwnCard(source);
            this.imageSetSource = source.getImageSet();
            // This is a reference comparison, true only when both are the same CardIndex object.
            this.isSelfSource = cardIndex == source;
        }
        Ability sourceAbility = event.getSourceAbility();
        if (sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
            this.abilityIsConst = sourceAbility instanceof ConstantAbility;
        }
        if (event.getSourceCost() != null) {
            this.hasCost = true;
            this.isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }

        // The old value comes from this constructor's argument, while the new value is read from
        // the event.
        this.oldValue = oldValue;
        this.newValue = event.getNewValue();
    }

    @Override
    public LogEntry createNewLogEntry() {
        LogEntryCard entry = new LogEntryCard(isOwnCard, imageSet, cardName, isOwnCardSource, imageSetSource, isSelfSource, abilityDescription, abilityIsConst, hasCost, isGuard,
                LanguageParser.getString("UI_GAME_LOG_CARD_POWER"), LogEntryCard.ArrowsDirection.LEFT);
                // Positive infinity prints as the infinity sign; other values are truncated to
                // int, so 5000.0 prints "5000" and 2500.7 prints "2500".
                entry.addText(oldValue != Double.POSITIVE_INFINITY ? String.valueOf((int) oldValue) : "\u221E", Color.WHITE, 14);
        entry.addText("➞");
        // The new value is drawn in khaki when it is zero or below, such as 0 or -1000, and in
        // white when it is positive, including infinity.
        entry.addText(newValue != Double.POSITIVE_INFINITY ? String.valueOf((int) newValue) : "\u221E", newValue > 0 ? Color.WHITE : Color.KHAKI, 14);

        return entry;
    }
}
