/*
 * Pays a cost by exceeding cards held in the payer's LRIG zones. canBePaid counts what is
 * available, with each zone giving its card count minus one and the two assist zones counting only
 * when occupied. pay queues a manual exceed action for the choosing player and an automatic one
 * otherwise.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionExceed;
import open.batoru.core.gameplay.actions.ActionManualExceed;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class ExceedCost extends AbilityCost
{
    public ExceedCost(int count)
    {
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid()
    {
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole());
        // Example: three cards in the LRIG zone and two in an occupied left assist zone give 2 + 1
        // = 3 exceedable.
        int numExceedable = field.getLRIGZone().getTotalCards() - 1;
        if(FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
            numExceedable += field.getLRIGAssistZoneLeft().getTotalCards() - 1;
        if(FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
            numExceedable += field.getLRIGAssistZoneRight().getTotalCards() - 1;

        return numExceedable >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        GameAction<CardIndex> action;
        if(PlayerControl.isChoosingPlayer(getPayerRole()))
            action = new ActionManualExceed(isEffect(), getCostMinCount());
        else
            action = new ActionExceed();

        addAction(action);
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.TRASH;
    }
}
