/*
 * Cost of taking a card into hand from one of the payer's zones. It can be paid while that zone
 * holds any card, paying queues a new add-to-hand action through addAction, and its target hint is
 * HAND.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionAddToHand;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;

public class AddToHandCost extends AbilityCost
{
    private final GameConst.CardLocation location;

    public AddToHandCost(GameConst.CardLocation location)
    {
        super(1, 1, null, null);
        this.location = location;
    }

    @Override
    public boolean canBePaid()
    {
        // Only checks that the zone is non-empty, whatever the 1..1 count says.
        return FieldData.getZoneByLocation(getPayerRole(), location).getTotalCards() > 0;
    }

    @Override
    protected void pay()
    {
        ActionAddToHand action = new ActionAddToHand();
        addAction(action);
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.HAND;
    }
}
