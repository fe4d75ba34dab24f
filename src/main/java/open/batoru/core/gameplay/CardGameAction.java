/*
 * Adds a card index to an action's data table and marks it paid on any source cost. When an
 * override is in effect whose flags lack the pre-override bit, it also updates the card's override
 * location and records the card in the game data for later clearing.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.actions.override.OverrideResult;

/**
 * An abstract implementation of a {@link GameAction} that operates on {@link CardIndex}.
 */
public abstract class CardGameAction extends GameAction<CardIndex> {

    public void addCardIndexData(CardIndex cardIndex) {
        getDataTable().add(cardIndex);

        if (getSourceCost() != null) {
            getSourceCost().addPaidCardIndexData(cardIndex);
        }

        // Child actions use their parent's override result rather than their own.
        OverrideResult overrideResult = !isChildAction() ?
                getSourceOverrideResult() : getParentAction().getSourceOverrideResult();

        if (overrideResult != null) {
            if ((overrideResult.getCurrentOverrideAction().getOverrideFlags() & OverrideActionList.OverrideFlag.PRE_OVERRIDE) == 0) {
                cardIndex.updateOverrideLocation();
                Game.getCurrentGame().getGameData().addTempCardWithOverriddenLocation(cardIndex);
            }
        }
    }
}
