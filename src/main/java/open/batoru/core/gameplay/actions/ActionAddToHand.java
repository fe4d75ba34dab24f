/*
 * Moves one card into its owner's hand as a game action. dispatch first makes sure the card is
 * known, asking for data when it is not, and onDataReceived reads that data back. It then rejects
 * a card already in the hand, or one whose player or card rule checks block the move. An accepted
 * move builds one EventMove that feeds the log, the override actions and the ability processing.
 * It records the card in the data table and plays the move animation, and the action completes
 * when that animation ends.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.TransientCardGameAction;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Adds a card to its owner's hand (with respect to override actions).
 */
public class ActionAddToHand extends TransientCardGameAction {

    public ActionAddToHand(CardIndex cardIndex) {
        super(cardIndex);
    }

    /**
     * Sets no card index here, so dispatch takes the card from received data instead.
     */
    public ActionAddToHand() {
    }

    @Override
    protected void dispatch() {
        // A missing index, or one without an instance, means the card is not known yet.
        if (getCardIndex() == null || getCardIndex().getIndexedInstance() == null) {
            if (!isDataReceived())
                requestData();
            else {
                // If data has already arrived and the card is still unknown, a null entry records
                // that no card moved.
                getDataTable().add(null);
                setAsCompleted();
            }
            return;
        }

        // the card must not be in the hand yet, and must be allowed to be moved and affected
        if (getCardIndex().getLocation() == GameConst.CardLocation.HAND ||
                Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getCardIndex().getCurrentOwnerSafe())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_CARD_BE_MOVED)
                        .check(getCardIndex().getCurrentOwnerSafe(), this, getCardIndex().getLocation(),
                                GameConst.CardLocation.HAND) == RuleCheck.RuleCheckState.BLOCK ||
                (getSourceAbility() != null &&
                        (getCardIndex().getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                .check(getCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK ||
                         getCardIndex().getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
                                .check(getCardIndex(), this, GameConst.CardLocation.HAND) == RuleCheck.RuleCheckState.BLOCK))) {
            // Every rejected move ends the same way, with a null entry and completion. Card rule
            // checks count only when an ability is the source, while the player's move check
            // always counts.
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        EventMove eventMove = new EventMove(getCardIndex(),
                getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.HAND);
        setLogEvent(new LogEventMove(eventMove, AbilityConst.ActionHint.HAND), getSourceCardIndex() == null);
        eventMove.setAtOnce(this);

        // When an override action or a leave-field location override applies, it takes the move
        // over. This action then returns without adding data or completing itself.
        if (applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), eventMove)
                || ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(getCardIndex(), this))
            return;

        // A card leaving the life cloth also advances that player's life cloth tracker in the game
        // log.
        if (getCardIndex().getLocation() == GameConst.CardLocation.LIFE_CLOTH)
            UI.getTabGame().getFieldSceneOverlay().getGameLog()
                    .getLifeClothTracker(getCardIndex().getCurrentOwnerSafe())
                    .moveNext(getCardIndex().getImageSet(), false, getLogEvent());

        addCardIndexData();

        // Abilities triggered by the move are processed before the animation starts.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
        // resolve the waiting effects once the last card moved at once has been processed
        if (isLastAtOnce())
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

        // a card always returns to the hand of its owner
        AnimationCardMove aniMove = new AnimationCardMove(getCardIndex().getSourceCard3D(),
                UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(CardIndex.getOriginalOwner(getCardIndex().getId())).getHand());
        // Completion waits until the card reaches the hand on screen.
        aniMove.setOnAnimationFinished(this::setAsCompleted);
        aniMove.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // For a known card, the packet data is assigned to its 3D card. Otherwise the card found
        // in the packet becomes the action's card, and none is set if the packet yields no card.
        if (getCardIndex() != null)
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), getCardIndex().getSourceCard3D());
        else
            CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
    }
}
