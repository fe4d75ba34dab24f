/*
 * Pays a cost by milling a fixed count of cards from the payer's main deck, payable only when the
 * deck holds at least that many. pay queues a request for the deck cards at the chosen position,
 * then a mill action that reads the request's data table.
 */
package open.batoru.data.ability.cost;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.actions.ActionMillDeck;
import open.batoru.core.gameplay.actions.ActionRequestInfoDeck;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.ui.UI;

public class MillCost extends AbilityCost
{
    /**
     * Which end of the deck is milled; the single-count constructor uses the top.
     */
    private final Deck.DeckPosition position;

    public MillCost(int count)
    {
        this(count, Deck.DeckPosition.TOP);
    }

    public MillCost(int count, Deck.DeckPosition position)
    {
        super(count, count, null, null);

        this.position = position;
    }

    @Override
    public boolean canBePaid()
    {
        return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole())
                .getDeckZone(Deck.DeckType.MAIN).getTotalCards() >= getCostMinCount();
    }

    @Override
    protected void pay()
    {
        ActionRequestInfoDeck actionDeckInfo = new ActionRequestInfoDeck(getPayerRole(), getCostMinCount(), position);
        addAction(actionDeckInfo);

        // The mill receives the request's table itself, so it acts on whatever cards the request
        // puts there.
        ActionMillDeck actionMill = new ActionMillDeck(getPayerRole(), actionDeckInfo.getDataTable(), position);
        addAction(actionMill);
    }

    @Override
    public TargetFilter.TargetHint getDefaultTargetHintType()
    {
        return TargetFilter.TargetHint.TRASH;
    }
}
