package open.batoru.game.overlay.log.events;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.parsers.LanguageParser;

/**
 * Renders as a card entry with the localized up label and left arrows, and with no extra text. It
 * extends LogEvent directly, so it has no stack count or equalsEvent.
 */
public class LogEventUp extends LogEvent {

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

    /**
     * The caller must have a card reference. Source, ability and cost may each be null, and their
     * fields then stay false or null.
     */
    public LogEventUp(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        this.isOwnCard = CardIndex.isOwnCard(caller);
        this.imageSet = caller.getImageSet();
        this.cardName = caller.getCardReference().getName();
        if (source != null) {
            this.isOwnCardSource = CardIndex.isOwnCard(source);
            this.imageSetSource = source.getImageSet();
            // This is a reference comparison of the two CardIndex objects.
            this.isSelfSource = caller == source;
        }
        if (sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
            this.abilityIsConst = sourceAbility instanceof ConstantAbility;
        }
        if (sourceCost != null) {
            this.hasCost = true;
            // The guard-step state is sampled at construction, and only when a cost is present.
            this.isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }
    }

    @Override
    public LogEntry createNewLogEntry() {
        return new LogEntryCard(isOwnCard, imageSet, cardName, isOwnCardSource, imageSetSource, isSelfSource, abilityDescription, abilityIsConst, hasCost, isGuard,
                LanguageParser.getString("UI_GAME_LOG_CARD_UP"), LogEntryCard.ArrowsDirection.LEFT);
    }
}
