/*
 * When a craft or resona card leaves a SIGNI location, this blocks the action removing it and
 * swaps in either exclusion or a return to the top of its deck. The swap is an override keyed to a
 * banish event built from the removing action, and the card is also flagged for temporary removal.
 */
package open.batoru.core.gameplay.control;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventBanish;

public final class ControlTemporaryCardRules
{
    /**
     * Returns true only when it has blocked the action. It returns false for null input, non-SIGNI
     * locations, or when the action already sends the card where this rule would.
     */
    public static boolean applyLocationOverrideOnLeaveField(final CardIndex source, GameAction<?> sourceAction)
    {
        if(source == null
            || source.getIndexedInstance() == null
            || sourceAction == null
            || !GameConst.CardLocation.isSIGNI(source.getLocation()))
            return false;

        // The craft and resona checks, the replacement event and the block all use the parent, so
        // a child step is handled through the action that owns it.
        if(sourceAction.isChildAction())
            //Check the parent action instead of the child action
            sourceAction = sourceAction.getParentAction();

        //State 8 marks a craft card
        final boolean isCraft = source.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT);
        final boolean isResona = source.getIndexedInstance().matchesTypeByRef(sourceAction.getSourceAbility(), CardConst.CardType.RESONA);
        // Example: a resona that is not craft, removed by ActionReturnToDeck, yields false because
        // it already goes to the deck. A craft removed by ActionExclude likewise yields false.
        final boolean canApplyOverride =
            (isCraft || isResona)
            && !(isResona && !isCraft && sourceAction instanceof ActionReturnToDeck)
            && !(isCraft && sourceAction instanceof ActionExclude);

        if(!canApplyOverride)
            return false;

        final GameAction<?> action;

        // A card that is both craft and resona is excluded, not returned to the deck.
        if(isResona && !isCraft)
            action = new ActionReturnToDeck(source, Deck.DeckPosition.TOP);
        else
            action = new ActionExclude(source);

        final EventBanish event = new EventBanish
        (
            source,
            sourceAction.getSourceCardIndex(),
            sourceAction.getSourceAbility(),
            sourceAction.getSourceCost()
        );
        final OverrideAction override = new OverrideAction
        (
            event.getId(),
            OverrideAction.OverrideScope.CALLER,
            OverrideActionList.OverrideFlag.PRESERVE_SOURCES,
            (actionList, callerAbility) ->
            {
                actionList.addAction(action);
            }
        );

        final OverrideResult overrideResult = new OverrideResult(source.getCurrentOwnerSafe(), sourceAction);
        overrideResult.addOverrideAction(override, event);

        // The same substitute action serves as the fallback if the override itself is blocked.
        overrideResult.blockedOverrideFallbackAction = action;
        source.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.TEMPORARY_CARD_REMOVAL);
        sourceAction.setAsBlocked(overrideResult, true);
        return true;
    }

    //Static utility class
    private ControlTemporaryCardRules() { }
}
