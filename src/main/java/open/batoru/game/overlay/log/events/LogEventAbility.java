/*
 * Records an ability being gained or lost. The constructor copies the card image, name and
 * descriptions out of an EventAbilityGain, so the event does not depend on that event object
 * afterwards. createNewLogEntry builds a LogEntryAbility and adds the attaching player's name,
 * looked up in the current game's room, when the gained ability names a role.
 */
package open.batoru.game.overlay.log.events;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.parsers.LanguageParser;

public class LogEventAbility extends LogEvent {
    private final boolean isOwnCard;
    private final String imageSet;
    private final String cardName;
    private final String abilityDescription;

    private final Game.GamePlayerRole abilityAttachPlayerRole;

    private final String abilitySourceImageSet;
    private final String abilitySourceDescription;

    private final String actionHeaderIcon;
    private final String actionHeaderText;

    public LogEventAbility(EventAbilityGain event, boolean isGained) {
        CardIndex cardIndex = event.getCaller().getSourceCardIndex();
        this.isOwnCard = CardIndex.isOwnCard(cardIndex);
        // If the caller's card index has no image set, the image set cached on the gained ability
        // is used.
        this.imageSet = cardIndex.getImageSet() != null ? cardIndex.getImageSet() :
                event.getGainedAbility().getCachedSourceCardImageSet();
        this.cardName = event.getGainedAbility().getCachedSourceCardName();


        StringBuilder description = new StringBuilder();

        // The description is the attached-ability header for the caller's card followed by the
        // gained ability's own text, built in one builder.
        DescriptionParser.appendCardAttachedAbilityHeader(description,
                cardIndex, event.getGainedAbility().getSourceAttachAbility());
        description.append(DescriptionParser.getAbilityDescription(event.getGainedAbility()));

        this.abilityDescription = description.toString();
        this.abilityAttachPlayerRole = event.getGainedAbility().getSourceAttachPlayerRole();

        this.abilitySourceImageSet = event.getSourceAbility().getSourceCardIndex().getImageSet();

        // The source description comes from the root ability returned by
        // Ability.getRootSourceAttachAbility, not from the immediate source ability.
        this.abilitySourceDescription =
                DescriptionParser.getAbilityDescription(Ability.getRootSourceAttachAbility(event.getSourceAbility()));

        // isGained chooses both the icon prefix and the language key, so the two always match.
        this.actionHeaderIcon = isGained ? "\u2795 " : "\u2796 ";
        this.actionHeaderText =
                LanguageParser.getString(isGained ? "UI_GAME_LOG_ABILITY_GAIN" : "UI_GAME_LOG_ABILITY_LOST");
    }

    @Override
    public LogEntry createNewLogEntry() {
        String actionHeader = actionHeaderIcon;

        // The player name is looked up when the entry is built, not when the event was recorded,
        // so a current game must exist then. For example, a gain with a role gives the icon, then
        // "Name ", then the translated text and a colon.
        if (abilityAttachPlayerRole != null) {
            actionHeader += Game.getCurrentGame().getRoom().getPlayerData(abilityAttachPlayerRole).getPlayerName() + " ";
        }

        return new LogEntryAbility(isOwnCard, imageSet, cardName,
                abilitySourceImageSet, abilityDescription, abilitySourceDescription,
                actionHeader + actionHeaderText + ":");
    }
}
