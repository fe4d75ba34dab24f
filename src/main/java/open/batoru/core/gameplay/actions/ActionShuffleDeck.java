/*
 * Forgets the identities of a range of main deck cards at the top or bottom, so those cards are
 * treated as unknown after a shuffle. It does not reorder any card. It completes at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.ZoneDeck;
import open.batoru.ui.UI;

public class ActionShuffleDeck extends GameAction<Boolean>
{
	private final Game.GamePlayerRole rolePlayer;
	/**
	 * Zero does nothing. Otherwise cards 0 through rangeOffset are cleared, for example 2 clears
	 * three cards; a negative value never matches, so every card is cleared.
	 */
	private final int rangeOffset;
	private final Deck.DeckPosition position;
	
	public ActionShuffleDeck(Game.GamePlayerRole rolePlayer, int rangeOffset, Deck.DeckPosition position)
	{
		this.rolePlayer = rolePlayer;
		this.rangeOffset = rangeOffset;
		this.position = position;
	}
	
	@Override
	protected void dispatch()
	{
		if (rangeOffset != 0)
		{
			ZoneDeck zoneDeck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
					.getDeckZone(Deck.DeckType.MAIN);
			// The result holds true only when the deck has cards; an empty deck leaves the result
			// empty.
			if (zoneDeck.getTotalCards() > 0)
				getDataTable().add(true);
			
			if (position == Deck.DeckPosition.TOP)
			{
				for (int i = 0; i < zoneDeck.getTotalCards(); i++) 
				{
					zoneDeck.getTopCard(i).clearCardIndex();
					
					if (i == rangeOffset)
						break;
				}
			}
			else 
			{
				for (int i = 0; i < zoneDeck.getTotalCards(); i++) 
				{
					zoneDeck.getBottomCard(i).clearCardIndex();
					
					if (i == rangeOffset)
						break;
				}
			}
		}
		
		setAsCompleted();
	}
}
