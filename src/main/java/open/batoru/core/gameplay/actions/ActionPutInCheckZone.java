/*
 * Moves one card into its owner's Check Zone, either a card already known or one named in the
 * reply and located through the stored zone position. When the card exists, is not already there
 * and, if an ability caused the move, passes both the can-be-affected and can-be-moved checks, a
 * move event is built and override actions get the first chance to replace the move. Otherwise the
 * card is recorded, triggered abilities are processed and the card is animated before completing.
 * A card that fails these conditions gets a null entry and the action completes at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Puts an Ensign in Check Zone.<br><br>
 * NB: the data might be null if the card can't be put in Check Zone.
 *
 */
public class ActionPutInCheckZone extends TransientCardGameAction {
    /**
     * Only used when the card is not known yet, to locate the card named in the reply.
     */
    private Zone.ZonePosition zonePosition;

    public ActionPutInCheckZone(CardIndex cardIndex) {
        super(cardIndex);
    }

    /**
     * Creates the action without a card, so dispatch requests the card from the other side.
     */
    public ActionPutInCheckZone(Zone.ZonePosition zonePosition) {
        this.zonePosition = zonePosition;
    }

    @Override
    protected void dispatch() {
        // A known card with an instance proceeds directly; without received data the card is
        // requested instead.
        if (isDataReceived() || (getCardIndex() != null && getCardIndex().getIndexedInstance() != null)) {
            if (getCardIndex() != null && getCardIndex().getIndexedInstance() != null
                    && getCardIndex().getLocation() != GameConst.CardLocation.CHECK_ZONE
                    && (getSourceAbility() == null ||
                        (getCardIndex().getIndexedInstance().getRCRegistry() // card must be allowed to be affected and moved
                                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                        .check(getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK &&
                        getCardIndex().getIndexedInstance().getRCRegistry()
                                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                                        .check(getCardIndex(), this, GameConst.CardLocation.CHECK_ZONE) != RuleCheck.RuleCheckState.BLOCK))) {
                EventMove eventMove = new EventMove(getCardIndex(),
                        getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.CHECK_ZONE);
                eventMove.setAtOnce(this);

                // If an active override action or the temporary location rule takes the move over,
                // this returns at once, so no data is added, no abilities are processed and no
                // animation plays.
                if (getCardIndex().getIndexedInstance() != null && (applyActiveOverrideActions(
                        getCardIndex().getCurrentOwnerSafe(), eventMove)
                        || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this)))
                    return;

                // A card leaving the Life Cloth advances its owner's Life Cloth tracker in the
                // game log.
                if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
                    UI.getTabGame().getFieldSceneOverlay().getGameLog()
                            .getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                            .moveNext(getCardIndex().getImageSet(), false, getLogEvent());

                // The card is recorded as the result before abilities triggered by the move are
                // processed.
                addCardIndexData();

                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);

                AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                        UI.getTabGame().getFieldScene().getGameField()
                                .getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getCheckZone());
                // Completion waits for the move animation to finish.
                aniMove.setOnAnimationFinished(this::setAsCompleted);
                aniMove.play();
            } else {
                // Records a null result when the card is missing, already in the Check Zone or
                // blocked by a rule check.
                getDataTable().add(null);
                setAsCompleted();
            }
        } else requestData();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1 names the card; if it does not resolve, the card index stays unset.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1), zonePosition).ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
    }
}
