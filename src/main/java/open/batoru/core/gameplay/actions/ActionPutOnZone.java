/*
 * Moves a card face down to the bottom of its owner's SIGNI or LRIG zone as an under card of the
 * given type, and logs it as a move event. dispatch ends at once when the card is null, when the
 * under type's category isn't ZONE, when the target isn't a SIGNI or LRIG location, or when the
 * card is already there. Otherwise the under type and hidden state are set before the animation
 * and set again when it finishes. The finish handler then turns the card to its back, adds the
 * zone's under-card indicator and completes the action.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;

/**
 * Puts a card face down at the bottom of a SIGNI or LRIG zone, under the cards there.
 */
public class ActionPutOnZone extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;
    private final GameConst.CardLocation targetLocation;
    private final GameConst.CardUnderType underType;
    
    public ActionPutOnZone(CardIndex cardIndex, GameConst.CardLocation targetLocation,
            GameConst.CardUnderType underType)
    {
        this.cardIndex = cardIndex;
        this.targetLocation = targetLocation;
        this.underType = underType;
    }

    @Override
    protected void dispatch()
    {
        if (cardIndex == null
                || underType.underCategory != GameConst.CardUnderCategory.ZONE
                || (!GameConst.CardLocation.isSIGNI(targetLocation)
                && !GameConst.CardLocation.isLRIG(targetLocation))
                || (cardIndex.getLocation() == targetLocation))
        {
            setAsCompleted();
            return;
        }
        
        getDataTable().add(cardIndex);
        
        // log
        setLogEvent(new LogEventMove(
                new EventMove(
                    cardIndex, 
                    getSourceCardIndex(), 
                    getSourceAbility(), 
                    getSourceCost(), 
                    targetLocation
                ),
                TargetFilter.TargetHint.ZONE
        ));
        
        // The cast relies on SIGNI and LRIG locations mapping to stack zones in the card owner's
        // field.
        FieldStackZone zoneTarget = (FieldStackZone) FieldData.getZoneByLocation(
                cardIndex.getCurrentOwnerSafe(),
                targetLocation);
        
        // set card's under type and face
        cardIndex.setUnderType(underType);
        cardIndex.markAsKnownByBothPlayers(false);
        
        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
                zoneTarget,
                Zone.ZonePosition.BOTTOM);
        // Turns the card 180 degrees around the y axis during the move, so it lands face down.
        aniMove.setRotationOffset(new Vector3D(0, 180, 0));
        aniMove.setOnAnimationFinished(() -> {
            cardIndex.setCardFace(CardConst.CardFace.BACK);
            // The indicator is added only after the card arrives, so it appears together with the
            // card.
            zoneTarget.getZoneUnderCardsIndicators().addUnderType(underType);
            zoneTarget.updateZone(null);

            // re-set card's under type and face
            cardIndex.setUnderType(underType);
            cardIndex.markAsKnownByBothPlayers(false);
            
            setAsCompleted();
        });
        
        // Cards coming from the looked-at or revealed areas into the LRIG zone wait a delay of 300
        // before moving.
        if (zoneTarget.getZoneLocation() == GameConst.CardLocation.LRIG
                && (cardIndex.getLocation() == GameConst.CardLocation.LOOKED
                || cardIndex.getLocation() == GameConst.CardLocation.REVEALED))
        {
            aniMove.setDelay(300);
        }
        
        aniMove.play();
    }
}
