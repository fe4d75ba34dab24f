/*
 * Changes a player's coin count by count, records true as the result, fires an EventCoin and adds
 * or removes coin nodes on the LRIG zone spinner. A zero count tied to a cost counts as paid with
 * no change.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventCoin;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Coin3D;
import open.batoru.game.overlay.log.events.LogEventCoin;
import open.batoru.ui.UI;

public class ActionGainCoins extends GameAction<Boolean>
{
	private final Game.GamePlayerRole rolePlayer;
	private final int count;

	public ActionGainCoins(Game.GamePlayerRole rolePlayer, int count)
	{
		this.rolePlayer = rolePlayer;
		this.count = count;
	}

	@Override
	protected void dispatch()
	{
		if(this.count == 0 && this.getSourceCost() != null)
		{
			this.getDataTable().add(true);
			if(this.getSourceCost() != null) this.getSourceCost().addPaidData(new AbilityCost.EmptyPayable());
			this.setAsCompleted();
		}
		else if(this.count > 0 && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(this.rolePlayer).getRuleCheck(
			PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_GAIN_COINS).check(this.rolePlayer, this) == RuleCheck.RuleCheckState.BLOCK) this.setAsCompleted();
		else
		{
			PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer);

			int oldValue = field.getData().getCoins();
			// The result comes from setCoins's return value rather than oldValue + count. If that
			// value equals the old one, no event, result or animation follows.
			int newValue = field.getData().setCoins(oldValue + this.count);

			if(newValue != oldValue)
			{
				this.getDataTable().add(true);
				if(this.getSourceCost() != null) this.getSourceCost().addPaidData(new AbilityCost.EmptyPayable());

				EventCoin eventCoin = new EventCoin(newValue - oldValue, this.rolePlayer, this.getSourceCardIndex(),
						this.getSourceAbility(), this.getSourceCost());

				this.setLogEvent(new LogEventCoin(eventCoin), this.getSourceCardIndex() == null);
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(eventCoin);

				// The spinner follows the difference between the two values. For example, going
				// from 2 to 5 adds three Coin3D nodes, and going from 5 to 3 removes two.
				if(newValue > oldValue)
				{
					for(int i = oldValue; i < newValue; i++)
					{
						Coin3D coin = new Coin3D();
						field.getLRIGZone().getSpinnerCoins().addSpinNode(coin);
					}
				}
				else for(int i = newValue; i < oldValue; i++) field.getLRIGZone().getSpinnerCoins().removeSpinNode();

				field.getLRIGZone().getSpinnerCoins().playRearrangeAnimation();
			}
			this.setAsCompleted();
		}
	}
}
