/*
 * Gives a player a bond from a card's primary image set, adding the avatar to that player's field
 * and recording the bond in the field data. A null card completes with no result; otherwise the
 * result is true.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.Card;
import open.batoru.game.PlayerField;
import open.batoru.ui.UI;

public class ActionGainBond extends GameAction<Boolean>
{
	private final Game.GamePlayerRole rolePlayer;
	private final Card cardObject;

	public ActionGainBond(Game.GamePlayerRole rolePlayer, Card cardObject)
	{
		this.rolePlayer = rolePlayer;
		this.cardObject = cardObject;
	}

	@Override
	protected void dispatch()
	{
		if(this.cardObject == null) this.setAsCompleted();
		else
		{
			// The card preview is updated only when the bond goes to the other player, not the
			// local one.
			if(this.rolePlayer != Game.getCurrentGame().getPlayerRole())
				UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(this.cardObject.getImageSets().getPrimaryImageSet());

			PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer);
			field.addBondAvatar(this.cardObject.getImageSets().getPrimaryImageSet());
			field.getData().gainStudentBond(this.cardObject.getImageSets().getPrimaryImageSet());

			this.getDataTable().add(true);
			this.setAsCompleted();
		}
	}
}
