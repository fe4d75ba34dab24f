/*
 * Asks for the identity of a Card3D whose card is still unknown, and assigns the received data to
 * it. A null card, or one already known, completes the action at once without a request.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * Requests the card info for a card3D instance whose card is not known yet.
 */
public class ActionRequestInfoPrivateCard extends GameAction<Void>
{
    private final Card3D card3D;
    
    public ActionRequestInfoPrivateCard(Card3D card3D)
    {
        this.card3D = card3D;
    }

    @Override
    protected void dispatch()
    {
        if (card3D == null || card3D.getCardIndex().getIndexedInstance() != null)
        {
            setAsCompleted();
            return;
        }
        
        requestData();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), card3D);
    }
}
