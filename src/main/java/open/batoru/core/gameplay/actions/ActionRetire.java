/*
 * Trashes several cards as one linked group by queuing one trash action after another, and records
 * on the game rules that retire was used. The cards come from the constructor or, when the action
 * is built from a packet, from the packet's arguments. Each trash action is chained to the
 * previous one through setAtOnce. Every trash action except the last queues the next one when it
 * completes or is overridden, so the trashes run in array order.
 */
package open.batoru.core.gameplay.actions;

import java.util.Arrays;
import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * RETIRE keyword: trashes multiple cards at once.
 */
public class ActionRetire extends GameAction<CardIndex>
{
    // cards to trash
    private CardIndex[] listCardIndexes;
    
    // previous trash action, in order to link actions
    private ActionTrash prevAction;
    
    public ActionRetire(CardIndex[] listCardIndexes)
    {
        this.listCardIndexes = listCardIndexes;
    }
    
    public ActionRetire(PacketParser pp)
    {
        setReceivedPacketData(pp);
    }
    
    @Override
    protected void dispatch()
    {
        // Retire is marked as used before the list is checked, so it counts even when no card is
        // trashed.
        Game.getCurrentGame().getGameRules().setRetireAsUsed();
        
        // For a missing or empty list, the first pass requests data; once data has arrived, an
        // empty list just ends the action.
        if (listCardIndexes == null || listCardIndexes.length == 0)
        {
            if (!isDataReceived())
            {
                requestData();
            } else
            {
                setAsCompleted();
            }
            return;
        }
        
        // add action of trash for each card
        addTrashAction(0);
        treatAsMidEffAction();
        
        // Completes right after queuing the first trash action; the chain queues the rest.
        setAsCompleted();
    }
    
    private void addTrashAction(int arrayId)
    {
        ActionTrash action = new ActionTrash(listCardIndexes[arrayId]);
        // Passes the previous action, this card's position and the group size, e.g. the second of
        // three cards gets (first action, 1, 3).
        action.setAtOnce(prevAction, arrayId, listCardIndexes.length);
        prevAction = action;

        if (arrayId < listCardIndexes.length - 1)
        {
            action.treatAsMidEffAction();

            // add next action
            GameAction.GameActionHandler handlerAddNext = () -> addTrashAction(arrayId + 1);
            action.setOnActionCompleted(handlerAddNext);
            action.setOnActionOverridden(handlerAddNext);
        }

        Game.getCurrentGame().getActionQueue().addAction(action);
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Argument 0 is skipped. The array shrinks to the cards read before the first one that
        // can't be resolved: for example, with arguments 1 and 2 valid and argument 3 unknown, the
        // list holds two cards.
        listCardIndexes = new CardIndex[pp.getDataArgsNum() - 1];

        // read the cards from the packet arguments after the first
        for (int i = 1; i < pp.getDataArgsNum(); i++)
        {
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));

            if (card3D.isEmpty())
            {
                listCardIndexes = Arrays.copyOf(listCardIndexes, i - 1);
                break;
            }

            listCardIndexes[i - 1] = card3D.get().getCardIndex();
        }
    }
}
