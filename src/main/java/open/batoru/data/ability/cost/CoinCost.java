/*
 * Cost of spending a fixed number of coins. It can be paid when the payer holds at least that many
 * coins and the player rule check for spending coins returns OK. Paying queues a coin gain of the
 * negated amount, so a cost of 2 gains -2. It is hidden from cost display.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Game;
import open.batoru.core.gameplay.actions.ActionGainCoins;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.ui.UI;

public class CoinCost extends AbilityCost
{
    public CoinCost(int count)
    {
        super(count, count, null, null);
    }

    @Override
    public boolean canBePaid()
    {
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getData().getCoins() >= getCostMinCount() &&
                Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_SPEND_COINS)
                        .check(getPayerRole(), getSourceCardIndex(), getSourceAbility()) == RuleCheck.RuleCheckState.OK;
    }

    @Override
    protected void pay()
    {
        ActionGainCoins action = new ActionGainCoins(getPayerRole(), -getCostMinCount());
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant()
    {
        return false;
    }
}
