/*
 * Uses a card from the LRIG deck by handing it to the put-on-field action for its type. The card
 * comes from packet data. Dispatch requests the data when no card is set, and completes without a
 * card if the data arrived but named no card.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.networking.PacketParser;

public class ActionUseCardFromLRIGDeck extends GameAction<CardIndex> {

    private CardIndex cardIndex;

    public ActionUseCardFromLRIGDeck(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        if (cardIndex == null) {
            if (!isDataReceived())
                requestData();
            else
                setAsCompleted();
            return;
        }

        // Resona, ARTS, key, piece and spell cards get a child action; any other type completes
        // without doing anything.
        GameAction<CardIndex> childAction = switch (cardIndex.getCardReference().getType()) {
            case RESONA -> new ActionPutOnFieldResona(cardIndex);
            case ARTS -> new ActionPutOnFieldARTS(cardIndex);
            case KEY -> new ActionPutOnFieldKey(cardIndex);
            case PIECE -> new ActionPutOnFieldPiece(cardIndex);
            case SPELL -> new ActionPutOnFieldSpell(cardIndex);
            default -> null;
        };

        if (childAction != null)
            childAction.dispatchAsChild(this);
        else
            setAsCompleted();
    }


    @Override
    protected void onDataReceived(PacketParser pp) {
        // The card is read from argument 1; if the packet names no card, cardIndex stays null.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1))
                .ifPresent(card3D -> {
                    this.cardIndex = card3D.getCardIndex();
                });
    }
}
