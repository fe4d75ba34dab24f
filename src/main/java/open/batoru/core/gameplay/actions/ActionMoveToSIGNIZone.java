/*
 * Moves a card that is already in a SIGNI zone into another SIGNI zone of its current owner, if
 * the rule checks allow it, and plays a zone-exchange animation. Each failed check completes the
 * action with nothing recorded. On success the card is recorded, a move event is raised before the
 * animation and a place event after it, and both events are skipped when the action is silent. On
 * the success path, the action completes only from the animation's finish callback.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.RuleCheckCanPlaceSIGNIOnZone;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationZoneExchange;

import static open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE;

public class ActionMoveToSIGNIZone extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;
    private final CardLocation location;
    /**
     * Unboxed from the Boolean constructor argument, so passing null throws a
     * NullPointerException.
     */
    private final boolean isSilent;

    public ActionMoveToSIGNIZone(CardIndex cardIndex, CardLocation location, Boolean isSilent)
    {
        this.cardIndex = cardIndex;
        this.location = location;
        this.isSilent = isSilent;
    }

    @Override
    protected void dispatch()
    {
        // Nothing happens when the target is missing, is not a SIGNI location, or is the card's
        // current location. Nothing also happens when an ability is the source and the card's
        // CAN_BE_AFFECTED check blocks it; without an ability source, that check is skipped.
        if(cardIndex == null || location == null || !CardLocation.isSIGNI(location) || cardIndex.getLocation() == location ||
                (getSourceAbility() != null && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
                        CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) == RuleCheckState.BLOCK))
        {
            setAsCompleted();
        }
        else
        {
            // The placement rule is taken from the card's current owner. It is matched against the
            // source card's owner and against the SIGNI position derived from the target location.
            RuleCheckCanPlaceSIGNIOnZone ruleCheck = (RuleCheckCanPlaceSIGNIOnZone)Game.getCurrentGame().getGameRules()
                    .getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner()).getRuleCheck(
                            CAN_PLACE_SIGNI_ON_ZONE);

            // The action ends if the card refuses the move to this location or if the owner's
            // placement rule fails. getSourceCardIndex() must be non-null at this point.
            if(cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_MOVED).check(
                    cardIndex, this, location) == RuleCheckState.BLOCK || !RuleCheckCanPlaceSIGNIOnZone.matchesResult(ruleCheck,
                    getSourceCardIndex().getCurrentOwnerSafe(), cardIndex, getSourceAbility(), SIGNIZonePosition
                            .getSIGNIPositionByCardLocation(location)))
                setAsCompleted();
            else
            {
                Zone zone = FieldData.getZoneByLocation(cardIndex.getIndexedInstance().getCurrentOwner(), location);
                // The pattern variable also guards the occupancy test, so a zone that is not a
                // field zone, or one already holding a card, ends the action.
                if(!(zone instanceof FieldZone fieldZone) || FieldZone.isOccupied(fieldZone))
                    setAsCompleted();
                else
                {
                    // The card is recorded before the animation, so the result is already set
                    // while the move is still playing.
                    getDataTable().add(cardIndex);

                    if(!isSilent)
                    {
                        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                                new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(),
                                        location));
                    }

                    // Both casts require the card's current zone and the target zone to be
                    // ZoneSIGNI instances; otherwise a ClassCastException is thrown.
                    AnimationZoneExchange aniExchange = new AnimationZoneExchange((ZoneSIGNI)cardIndex
                            .getZoneByLocation(), (ZoneSIGNI)zone);

                    // EventPlace fires only after the exchange animation finishes, and completion
                    // follows it.
                    aniExchange.setOnAnimationFinished(() ->
                    {
                        if(!isSilent)
                        {
                            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                                    new EventPlace(cardIndex, getSourceCardIndex(), getSourceAbility()));
                        }

                        setAsCompleted();
                    });
                    aniExchange.play();
                }
            }
        }
    }
}
