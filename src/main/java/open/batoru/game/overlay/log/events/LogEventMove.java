/*
 * Records a card moving between locations and later renders it as a card log entry showing the
 * origin icon, an arrow and the destination icon. All values are copied into plain fields when the
 * object is built: the caller card's side, image set and name; the source card; the describing
 * ability; and whether a cost was paid during the guard step. Because it extends
 * StackableLogEvent, equalsEvent can treat two moves with identical fields as equal. The stack
 * count is drawn on the entry once it exceeds one.
 */
package open.batoru.game.overlay.log.events;

import java.util.Objects;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryCard;

public class LogEventMove extends StackableLogEvent {
    private boolean isOwnCard;
    private String imageSet;
    private String cardName;
    private boolean isOwnCardSource;
    private String imageSetSource;
    private boolean isSelfSource;
    private String abilityDescription;
    private boolean abilityIsConst;
    private boolean hasCost;
    private boolean isGuard;

    private final GameConst.CardLocation oldLocation;
    private final GameConst.CardLocation newLocation;
    private final AbilityConst.ActionDescription actionHint;

    /**
     * Takes the destination from the move event itself and hands off to the next constructor,
     * which supplies the origin.
     */
    public LogEventMove(EventMove event, AbilityConst.ActionDescription actionHint) {
        this(event, event.getMoveLocation(), actionHint);
    }

    /**
     * The origin is whatever the caller reports as its location at the moment this object is
     * built.
     */
    public LogEventMove(GameEvent event, GameConst.CardLocation newLocation, AbilityConst.ActionDescription actionHint) {
        this(event, event.getCaller().getLocation(), newLocation, actionHint);
    }

    public LogEventMove(GameEvent event, GameConst.CardLocation oldLocation, GameConst.CardLocation newLocation, AbilityConst.ActionDescription actionHint) {
        CardIndex caller = event.getCallerCardIndex();
        CardIndex source = event.getSourceCardIndex();

        // The caller's fields are filled only when it has a card reference; otherwise they stay
        // false or null and are passed to the entry that way.
        if (caller != null && caller.getCardReference() != null) {
            this.isOwnCard = CardIndex.isOwnCard(caller);
            this.imageSet = caller.getImageSet();
            this.cardName = caller.getCardReference().getName();
        }
        if (source != null) {
            this.isOwnCardSource = CardIndex.isOwnCard(source);
            this.imageSetSource = source.getImageSet();
            // This is a reference comparison, true only when caller and source are the same
            // CardIndex object.
            this.isSelfSource = caller == source;
        }
        Ability sourceAbility = event.getSourceAbility();
        if (sourceAbility != null) {
            this.abilityDescription = DescriptionParser.getAbilityDescription(sourceAbility);
            this.abilityIsConst = sourceAbility instanceof ConstantAbility;
        }
        // The guard-step flag is sampled here, at construction, not when the entry is rendered,
        // and only when a cost is present.
        if (event.getSourceCost() != null) {
            this.hasCost = true;
            this.isGuard = Game.getCurrentGame().getGameRules().isGuardStep();
        }

        this.oldLocation = oldLocation;
        this.newLocation = newLocation;

        this.actionHint = actionHint;
    }

    @Override
    public LogEntry createNewLogEntry() {
        LogEntryCard entry = new LogEntryCard(isOwnCard, imageSet, cardName, isOwnCardSource, imageSetSource, isSelfSource, abilityDescription, abilityIsConst, hasCost, isGuard,
                actionHint.getActionDescription(), LogEntryCard.ArrowsDirection.LEFT);
        entry.addText(GameConst.CardLocation.getIconByLocation(oldLocation));
        entry.addText("➞");
        entry.addText(GameConst.CardLocation.getIconByLocation(newLocation));

        // A single occurrence shows no counter; only merged repeats, with stacks of 2 or more,
        // display one.
        if (getStacks() > 1)
            entry.setStacks(getStacks());

        return entry;
    }

    @Override
    public boolean equalsEvent(LogEvent event) {
        // String fields are compared with Objects.equals, so two null values, such as a missing
        // ability description, count as matching; locations and the action hint are compared with
        // ==.
        return event instanceof LogEventMove eventMove
                && (eventMove.isOwnCard == this.isOwnCard && Objects.equals(eventMove.imageSet, this.imageSet) && Objects.equals(eventMove.cardName, this.cardName)
                && eventMove.isOwnCardSource == this.isOwnCardSource && Objects.equals(eventMove.imageSetSource, this.imageSetSource) && eventMove.isSelfSource == this.isSelfSource
                && Objects.equals(eventMove.abilityDescription, this.abilityDescription) && eventMove.abilityIsConst == this.abilityIsConst && eventMove.hasCost == this.hasCost && eventMove.isGuard == this.isGuard
                && eventMove.oldLocation == this.oldLocation && eventMove.newLocation == this.newLocation && eventMove.actionHint == this.actionHint);
    }
}
