/*
 * Declares an action override: an event id, a scope, flags, a condition and a handler that builds
 * replacement actions. findActiveOverrideActions gathers the cards reached by active
 * ACTION_OVERRIDE rule-check modifiers, then asks each card's rule check, and then the player's,
 * for overrides tied to the source action. Each candidate is kept per event only if its event id,
 * scope and condition match and the owner's BLOCK_OVERRIDE check returns OK. Every match goes into
 * an OverrideResult. prepareOverrideActionList later turns the current override into an
 * OverrideActionList: it may put an optional yes/no choice first, sets TargetFilter default
 * sources, then lets the handler fill the list.
 */
package open.batoru.core.gameplay.actions.override;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.ConstantAbilityShared;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.events.PlayerGameEvent;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.data.ability.modifiers.RuleCheckModifier;

public class OverrideAction {
    @FunctionalInterface
    public interface ActionOverrideCondition {
        /**
         * Used by the four-argument constructor, so an override without a condition matches any
         * card and event.
         */
        ActionOverrideCondition ALWAYS_TRUE = (cardIndex, gameEvent, sourceAbilityRC) -> true;

        boolean check(CardIndex cardIndex, GameEvent gameEvent, Ability sourceAbilityRC) ;
    }

    @FunctionalInterface
    public interface ActionOverrideHandler {
        void handle(OverrideActionList actionList, Ability sourceAbilityRC);
    }

    /**
     * matchesScope compares the card with the event's caller card for CALLER and with its source
     * card for SOURCE; GLOBAL matches any card, including null.
     */
    public enum OverrideScope {
        CALLER, SOURCE, GLOBAL;
    }

    private final GameConst.GameEventId event;
    private final OverrideScope overrideScope;
    /**
     * Not final: prepareOverrideActionList can OR in NON_MANDATORY, and the bit then stays on this
     * instance for later calls.
     */
    private int overrideFlags;
    private final ActionOverrideCondition condition;
    private final ActionOverrideHandler handler;
    /**
     * Set after construction; prepareOverrideActionList and the player-owned overrides read it,
     * and findActiveOverrideActions calls methods on the stored ability for card-owned overrides.
     */
    private Ability sourceAbilityRC;
    private GameEvent sourceEvent;

    public OverrideAction(GameConst.GameEventId event, OverrideScope overrideScope, int overrideFlags, ActionOverrideHandler handler) {
        this(event, overrideScope, overrideFlags, ActionOverrideCondition.ALWAYS_TRUE, handler);
    }

    public OverrideAction(GameConst.GameEventId event, OverrideScope overrideScope, int overrideFlags, ActionOverrideCondition condition, ActionOverrideHandler handler) {
        this.event = event;
        this.overrideScope = overrideScope;
        this.overrideFlags = overrideFlags;
        this.condition = condition;
        this.handler = handler;
    }

    public GameConst.GameEventId getActionEvent() { return event; }
    public OverrideScope getOverrideScope() { return overrideScope; }
    public int getOverrideFlags() { return overrideFlags; }
    public void setOverrideFlags(int overrideFlags) { this.overrideFlags = overrideFlags; }
    public void setSourceAbilityRC(Ability sourceAbilityRC) { this.sourceAbilityRC = sourceAbilityRC; }
    public Ability getSourceAbilityRC() { return sourceAbilityRC; }
    public void setSourceEvent(GameEvent sourceEvent) { this.sourceEvent = sourceEvent; }
    public GameEvent getSourceEvent() { return sourceEvent; }
    public ActionOverrideCondition getCondition() { return condition; }
    public ActionOverrideHandler getHandler() { return handler; }

    /**
     * Builds the replacement list for the result's current override. The list copies overrideFlags
     * as they stand after the optional-choice decision below.
     */
    public OverrideActionList prepareOverrideActionList(OverrideResult sourceOverrideResult) {
        OverrideActionList list = new OverrideActionList(sourceOverrideResult, sourceAbilityRC, overrideFlags);
        // A declared optional override gets the choice action in slot 0, ahead of the handler's
        // own actions.
        if ((overrideFlags & OverrideActionList.OverrideFlag.NON_MANDATORY) != 0) {
            list.addNonMandatoryChoiceAction();
        } else {
            OverrideAction overrideAction = sourceOverrideResult.getCurrentOverrideAction();
            // A mandatory override becomes optional when all of these hold: an ability exists, the
            // current override has CALLER scope, its event is not last-at-once, the caller is
            // another card of the same owner, and that card sits in a different location from the
            // ability's card. These checks read the result's current override action, not this
            // instance.
            if (sourceAbilityRC != null
                    && overrideAction.getOverrideScope() == OverrideScope.CALLER
                    && !overrideAction.getSourceEvent().isLastAtOnce()
                    && overrideAction.getSourceEvent().getCallerCardIndex() != sourceAbilityRC.getSourceCardIndex()
                    && overrideAction.getSourceEvent().getCaller().getOwner() == sourceAbilityRC.getAbilityOwner()
                    && overrideAction.getSourceEvent().getCaller().getLocation() != sourceAbilityRC.getSourceCardIndex().getLocation()) {
                overrideFlags |= OverrideActionList.OverrideFlag.NON_MANDATORY;
                list.addNonMandatoryChoiceAction();
                // Slot 0 is the choice just added. When it does not finish successfully,
                // sourceAbilityRC is enabled again.
                list.getAction(0,0).setOnActionCompleted(() -> {
                    if (!list.getAction(0,0).isSuccessful()) { sourceAbilityRC.enable(); }
                });
            }
        }

        // Default sources are set before the handler runs, so any filters the handler uses start
        // from this event's caller card and the ability.
        GameEvent sourceEvent = sourceOverrideResult.getCurrentOverrideAction().getSourceEvent();
        TargetFilter.setDefaultSources(
                sourceEvent.getCallerCardIndex() != null ? sourceEvent.getCallerCardIndex() : null,
                sourceAbilityRC);

        handler.handle(list, sourceAbilityRC);
        return list;
    }

    /**
     * For example, a CALLER override matches card A only for events whose caller card is A, while
     * a GLOBAL override matches every card.
     */
    public boolean matchesScope(CardIndex cardIndex, GameEvent event) {
        return (this.overrideScope == OverrideScope.CALLER && event.getCallerCardIndex() == cardIndex)
                || (this.overrideScope == OverrideScope.SOURCE && event.getSourceCardIndex() == cardIndex)
                || this.overrideScope == OverrideScope.GLOBAL;
    }

    /**
     * Sets the same default sources as prepareOverrideActionList before the condition runs, so the
     * condition sees this event's caller card and this ability.
     */
    public boolean matchesCondition(CardIndex cardIndex, GameEvent event) {
        TargetFilter.setDefaultSources(
                event.getCallerCardIndex() != null ? event.getCallerCardIndex() : null,
                sourceAbilityRC);
        return condition.check(cardIndex, event, sourceAbilityRC);
    }

    /**
     * Returns every override matching any of the given events for the role owner and source
     * action. The result may be empty.
     */
    public static OverrideResult findActiveOverrideActions(Game.GamePlayerRole roleOwner, GameAction<?> sourceAction, GameEvent... events) {
        OverrideResult result = new OverrideResult(roleOwner, sourceAction);
        List<ConstantModifier> cacheActiveModifiers = Game.getCurrentGame().getGameData().getCachedActiveModifiersList();
        // A LinkedHashSet drops cards reached by several modifiers and keeps modifier order, so
        // each card's overrides are collected once.
        Set<CardIndex> cacheCardIndexes = new LinkedHashSet<>();

        for (ConstantModifier modifier : cacheActiveModifiers) {
            if (!(modifier instanceof RuleCheckModifier<?, ?>)) { continue; }
            RuleCheckModifier<?, ?> modifierRC = (RuleCheckModifier<?, ?>) modifier;
            // Only rule-check modifiers of the ACTION_OVERRIDE type point to cards that may carry
            // overrides.
            if (modifierRC.getRuleCheckType() != CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE) { continue; }
            ConstantAbility sourceAbilityRC = modifierRC.getSourceAbility();
            if (sourceAbilityRC.isDisabled() || sourceAbilityRC.isMuted()) { continue; }

            // A shared ability contributes each cached target that still has an indexed instance.
            // Any other ability contributes only its own source card.
            if (sourceAbilityRC instanceof ConstantAbilityShared) {
                ConstantAbilityShared sourceAbilityShared = (ConstantAbilityShared) sourceAbilityRC;
                List<CardIndex> cachedTargets = sourceAbilityShared.getCachedTargetsList();
                for (CardIndex cardIndex : cachedTargets) {
                    if (cardIndex.getIndexedInstance() == null) { continue; }
                    cacheCardIndexes.add(cardIndex);
                }
            } else {
                CardIndex cardIndex = sourceAbilityRC.getSourceCardIndex();
                cacheCardIndexes.add(cardIndex);
            }
        }

        // The owner's player rule checks supply both the BLOCK_OVERRIDE test and the player-level
        // overrides.
        PlayerRuleCheckRegistry registryPlayerRC = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(roleOwner);

        for (CardIndex cardIndex : cacheCardIndexes) {
            // Asks the card's ACTION_OVERRIDE rule check which of its overrides apply to
            // sourceAction.
            ActionOverrideRuleCheck.OverrideActionListWrapper wrapper = ActionOverrideRuleCheck.getCardOverrideActions(
                    (ActionOverrideRuleCheck) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE),
                    sourceAction);

            for (OverrideAction override : wrapper.getOverrideActions()) {
                // A card can carry overrides from several abilities, so each override's own
                // ability is checked again for disabled or muted.
                if (override.getSourceAbilityRC().isDisabled() || override.getSourceAbilityRC().isMuted()) { continue; }

                // One override is added once for each event it matches, so two matching events add
                // it twice.
                for (GameEvent event : events) {
                    if (override.getActionEvent() != event.getId()) { continue; }
                    if (!override.matchesScope(cardIndex, event)) { continue; }
                    if (!override.matchesCondition(cardIndex, event)) { continue; }

                    RuleCheck.RuleCheckState stateRC = (RuleCheck.RuleCheckState) registryPlayerRC.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.BLOCK_OVERRIDE).check(new PlayerRuleCheckData(
                            roleOwner, event.getSourceCardIndex(), event.getSourceAbility(), sourceAction));
                    // Any state other than OK from the owner's BLOCK_OVERRIDE check drops this
                    // override for this event.
                    if (stateRC != RuleCheck.RuleCheckState.OK) { continue; }

                    result.addOverrideAction(override, event);
                }
            }
        }

        ActionOverrideRuleCheck.OverrideActionListWrapper wrapper = ActionOverrideRuleCheck.getPlayerOverrideActions(
                (ActionOverrideRuleCheck) registryPlayerRC.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.ACTION_OVERRIDE), sourceAction);

        // Player-level overrides apply only to PlayerGameEvents of the same role and only with
        // GLOBAL scope. Their condition is checked with a null card.
        for (OverrideAction override : wrapper.getOverrideActions()) {
            for (GameEvent event : events) {
                if (!(event instanceof PlayerGameEvent)) { continue; }
                PlayerGameEvent playerEvent = (PlayerGameEvent) event;

                if (override.getActionEvent() != event.getId()) { continue; }
                if (roleOwner != playerEvent.getPlayer()) { continue; }
                if (override.getOverrideScope() != OverrideScope.GLOBAL) { continue; }
                if (!override.matchesCondition(null, event)) { continue; }

                RuleCheck.RuleCheckState stateRC = (RuleCheck.RuleCheckState) registryPlayerRC.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.BLOCK_OVERRIDE).check(new PlayerRuleCheckData(
                        roleOwner, event.getSourceCardIndex(), event.getSourceAbility(), sourceAction));
                if (stateRC != RuleCheck.RuleCheckState.OK) { continue; }

                result.addOverrideAction(override, event);
            }
        }
        return result;
    }
}
