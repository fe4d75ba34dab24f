/*
 * Turns one SIGNI or LRIG card to the downed state. The card is first checked and left alone if it
 * cannot be downed; then it is recorded, paid into the source cost, and its down event is
 * processed. Only after that is the state flag set, and the rotation animation completes the
 * action.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventDown;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.overlay.log.events.LogEventDown;
import open.batoru.ui.UI;

public class ActionDown extends GameAction<CardIndex> {

    private final CardIndex cardIndex;

    public ActionDown(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        // A card that is missing, unresolved, outside the SIGNI and LRIG locations, or already
        // downed ends the action with an empty data table. The CAN_BE_DOWNED and CAN_BE_AFFECTED
        // blocks count only when an ability is the source, so a cost with no ability skips them.
        if (cardIndex == null ||
            cardIndex.getIndexedInstance() == null ||
            (!GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) && !GameConst.CardLocation.isLRIG(cardIndex.getLocation())) ||
            cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED) ||
            (getSourceAbility() != null &&
             (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_DOWNED).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK ||
              cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK))) {

            setAsCompleted();
            return;
        }

        getDataTable().add(cardIndex);
        if (getSourceCost() != null) {
            getSourceCost().addPaidCardIndexData(cardIndex);
        }

        // A log entry is written only when an ability or a cost caused the down.
        if (getSourceAbility() != null || getSourceCost() != null) {
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventDown(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()));
        }
        // The event is processed while the card has not yet been flagged DOWNED.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventDown(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()));
        // Waiting effects are resolved only when isLastAtOnce() reports true.
        if (isLastAtOnce()) {
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }

        cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.DOWNED);

        AnimationCardRotate aniDown = new AnimationCardRotate(cardIndex.getSourceCard3D(), false);
        // Completion waits for the rotation to finish.
        aniDown.setOnAnimationFinished(this::setAsCompleted);
        aniDown.play();
    }
}
