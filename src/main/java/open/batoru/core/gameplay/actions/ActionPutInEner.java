/*
 * Moves a card into its owner's Ener Zone: it decides whether the card may move, builds a move
 * event, lets override actions take over, records the card, processes triggered abilities and
 * animates the move. A card without an indexed instance may still move, and skips the rule checks.
 * Cards moved at once each process their own event, and waiting effects are resolved only after
 * the last of them.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Puts an ensign in Ener Zone (with respect to override actions).
 *
 */
public class ActionPutInEner extends TransientCardGameAction {
    public ActionPutInEner(CardIndex cardIndex) {
        super(cardIndex);
    }

    public ActionPutInEner() {}

    @Override
    protected void dispatch() {
        // Data is requested instead when the card or its instance is unknown, or when more than
        // one card moves at once in a neutral-perspective game.
        if (isDataReceived() || (getCardIndex() != null && getCardIndex().getIndexedInstance() != null
            && (getTotalNumAtOnce() <= 1 || !Game.getCurrentGame().isNeutralPerspectiveGame()))) {
            // The can-be-moved check always applies to a card with an instance; the
            // can-be-affected check applies only when an ability is the source.
            if (getCardIndex() != null && getCardIndex().getLocation() != GameConst.CardLocation.ENER &&
                    (getCardIndex().getIndexedInstance() == null || (getCardIndex().getIndexedInstance().getRCRegistry() // card must be allowed to be moved and affected
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                        .check(getCardIndex(), this, GameConst.CardLocation.ENER) != RuleCheck.RuleCheckState.BLOCK
                    && (getSourceAbility() == null || getCardIndex().getIndexedInstance().getRCRegistry()
                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                            .check(getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK)))) {
                EventMove eventMove = new EventMove(getCardIndex(),
                        getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.ENER);
                setLogEvent(new LogEventMove(eventMove, AbilityConst.ActionHint.ENER), getSourceCardIndex() == null);
                eventMove.setAtOnce(this);

                // Returning here skips recording, ability processing and the animation, since the
                // override replaces this move.
                if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), eventMove)
                    || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this))
                    return;

                if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
                    UI.getTabGame().getFieldSceneOverlay().getGameLog()
                            .getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                            .moveNext(getCardIndex().getImageSet(), false, getLogEvent());

                addCardIndexData();

                // Example: with three cards moved at once, each processes its own move event and
                // only the third also resolves the waiting effects.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
                // resolve the waiting effects once the last card moved at once has been processed
                if (isLastAtOnce())
                    Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

                AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                        UI.getTabGame().getFieldScene().getGameField()
                                .getPlayerFieldByRole(getCardIndex().getCurrentOwnerSafe()).getEnerZone());
                aniMove.setOnAnimationFinished(this::setAsCompleted);
                aniMove.play();
            }
            else {
                // A null result means the card is missing, already in Ener, or blocked by a rule
                // check.
                getDataTable().add(null);
                setAsCompleted();
            }
        } else
            requestData();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // For a known card only its visual card is filled in from the short packet form; otherwise
        // the full packet data identifies the card and sets it.
        if (getCardIndex() != null)
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());

        else
            CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
    }
}
