/*
 * Fetches the identities of cards at the top or bottom of a player's main deck from the server in
 * numbered chunks, and fills them into the matching Card3D objects. dispatch counts the deck,
 * turns a request of 0 into the whole deck, and asks for chunk 0. Each DINFO reply is handled by a
 * redirect that assigns the reply's cards, adds them to the data table and asks for the next chunk
 * while more are wanted. The redirect is stopped and the action completed once a reply says no
 * cards remain or enough cards have arrived.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.ui.UI;

/**
 * Requests a number of cards from the top or bottom of a deck, chunk by chunk:
 * returns completed when the data is received. In case {@link #numToRequest} is 0,
 * then requests all cards from deck.
 */
public class ActionRequestInfoDeck extends GameAction<CardIndex>
{
    private final Game.GamePlayerRole rolePlayer;
    private int numToRequest;
    private final Deck.DeckPosition position;
    /**
     * Deck size when dispatch runs; it caps the chunk loop when the request is larger than the
     * deck.
     */
    private int numInDeck;
    /**
     * Raw card strings already handled, used to drop a reply that repeats earlier data.
     */
    private final List<String> dataReceived = new ArrayList<>();
    
    public ActionRequestInfoDeck(Game.GamePlayerRole rolePlayer, int numToRequest, Deck.DeckPosition position)
    {
        this.rolePlayer = rolePlayer;
        this.numToRequest = numToRequest;
        this.position = position;
    }

    @Override
    protected void dispatch()
    {
        numInDeck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
                .getDeckZone(Deck.DeckType.MAIN).getTotalCards();
        
        if (numToRequest == 0)
        {
            // For example, a request of 0 with 40 cards in the deck becomes a request of 40.
            numToRequest = numInDeck;
        }
        
        requestDataChunk(0);
    }
    
    private void requestDataChunk(int chunkId)
    {
        // send request for a chunk of cards from deck
        try
        {
            GameSendActionAttempt attempt = new GameSendActionAttempt("RQDINFO", getOrderId(), String.valueOf(chunkId));
            // Each chunk installs a DINFO redirect bound to that chunk's attempt object.
            Player.getNetworkFrame().getGameReceiver().setCustomPacketRedirectByToken("DINFO", (pp) ->
            {
                // ignore packets without data or with the "!3" reply
                if (pp.getDataArgsNum() < 1
                        || pp.getDataArgument(0).equals("!3"))
                {
                    return;
                }

                ZoneDeck zoneDeck = UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(rolePlayer).getDeckZone(Deck.DeckType.MAIN);
                
                // no cards left: complete global action
                if (pp.getDataArgument(0).equals(String.valueOf(0)))
                {
                    // A first argument of "0" means no cards; a single null entry marks the empty
                    // result.
                    getDataTable().add(null);
                } else
                {
                    for (int i = 0; i < pp.getDataArgsNum(); i++)
                    {
                        // avoid repeating chunks
                        if (dataReceived.contains(pp.getDataArgument(i)))
                        {
                            return;
                        }

                        dataReceived.add(pp.getDataArgument(i));

                        // The data table's size is the offset of the next card. For example, after
                        // 5 cards are received, the next one maps to top card 5, or to bottom card
                        // 5.
                        Card3D card3D = position == Deck.DeckPosition.TOP
                                ? zoneDeck.getTopCard(getDataTable().size()) // id += total known number of cards
                                : zoneDeck.getBottomCard(getDataTable().size());
                        
                        // update cards
                        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i), card3D);

                        // Only data that maps to a Card3D adds an entry to the result.
                        if (card3D != null)
                        {
                            getDataTable().add(card3D.getCardIndex());
                        }
                    }
                    
                    // continue with the next chunk while more cards are needed
                    if (pp.getDataArgsNum() > 1
                            && getDataTable().size() < numToRequest && getDataTable().size() < numInDeck)
                    {
                        // The next chunk is requested only when the reply carried more than one
                        // argument and the count is still below both the requested and the deck
                        // counts. For example, with 10 wanted, 6 received and 40 in the deck,
                        // chunk n is followed by chunk n+1.
                        attempt.setReceivedPacketAsSatisfying();
                        requestDataChunk(chunkId + 1);
                        return;
                    }
                }
                
                attempt.setReceivedPacketAsSatisfying();
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("DINFO");
                
                setAsCompleted();
            });
            
            attempt.send();
        } catch (UnknownHostException ex)
        {
            Log.printMessage(ex);
        }
    }
}
