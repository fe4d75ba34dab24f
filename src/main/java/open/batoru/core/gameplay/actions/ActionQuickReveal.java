/*
 * Briefly reveals a card: it animates the card to its owner's reveal zone and back to the zone it
 * came from, then restores the face and under type it had before. An unknown card first gets its
 * data from the network. If that data arrives and the card is still unresolved, the action records
 * null and completes. A tracker counting two animations runs the restore step, and completes the
 * action only once both moves have ended. When a cost started the action, the card is also added
 * to that cost's paid cards.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventReveal;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Quickly reveals a card: moves it to the reveal zone and then back to its original zone,
 * completing when both animations are finished.
 */
public class ActionQuickReveal extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;
    
    public ActionQuickReveal(CardIndex cardIndex)
    {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch()
    {
        if (cardIndex.getIndexedInstance() == null)
        {
            if (!isDataReceived())
            {
                requestData();
                return;
            } else
            {
                getDataTable().add(null);
                setAsCompleted();
                return;
            }
        }
        
        getDataTable().add(cardIndex);
        
        // add to payment, if cost
        if (getSourceCost() != null)
        {
            getSourceCost().addPaidCardIndexData(cardIndex);
        }
        
        EventReveal eventReveal = new EventReveal(cardIndex, getSourceCardIndex(), getSourceAbility());
        // Ties the reveal event to this action's at-once group.
        eventReveal.setAtOnce(this);
        
        // add a log event
        setLogEvent(new LogEventMove(
                eventReveal,
                GameConst.CardLocation.REVEALED,
                TargetFilter.TargetHint.REVEAL
        ));
        
        // The zone, rotation, face and under type are captured before any move, so the card can
        // return exactly as it was.
        Zone zone = cardIndex.getZoneByLocation();
        
        // get original data
        Vector3D rotation = new Vector3D(cardIndex.getSourceCard3D(), Vector3D.VectorType.ROTATION);
        CardConst.CardFace cardFace = cardIndex.isFaceUp() ? CardConst.CardFace.FRONT : CardConst.CardFace.BACK;
        
        // keep under type, to restore it after the reveal
        GameConst.CardUnderType underType = cardIndex.getUnderType();
        
        // The count of 2 matches the two moves below; the finish handler runs only after both
        // report done.
        AnimationTracker tracker = new AnimationTracker(2);
        tracker.setOnTrackerAllFinished(() -> {
            // The card left its zone during the reveal, so a stored under type other than NONE is
            // set back, and in a SIGNI zone its indicator is re-added.
            if (underType != GameConst.CardUnderType.NONE)
            {
                cardIndex.setUnderType(underType);
                if (zone instanceof ZoneSIGNI)
                {
                    ((ZoneSIGNI) zone).getZoneUnderCardsIndicators().addUnderType(underType);
                }
            }
            
            cardIndex.setCardFace(cardFace);
            zone.updateZone(null);
            
            setAsCompleted();
        });
        
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        
        // to reveal
        AnimationCardMove aniMove1 = new AnimationCardMove(cardIndex.getSourceCard3D(), 
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
        aniMove1.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniMove1);
        
        // to original
        AnimationCardMove aniMove2 = new AnimationCardMove(cardIndex.getSourceCard3D(), zone);
        // Applies the rotation captured before the reveal to the return move.
        aniMove2.setRotationOffset(rotation);
        aniMove2.setAnimationTracker(tracker);
        // A delay of 300 before the return keeps the card in the reveal zone for a moment.
        aniMove2.setDelay(300);
        seqAni.getAnimationList().add(aniMove2);
        
        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Writes the received data into the existing Card3D, so the final cardIndex then resolves
        // through it.
        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
    }
}
