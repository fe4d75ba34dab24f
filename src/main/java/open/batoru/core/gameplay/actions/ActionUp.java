/*
 * Turns a downed SIGNI or LRIG card upright. Dispatch ends without a result in several cases: the
 * card is missing, outside those locations or not downed, or, for ability-driven ups, blocked by
 * the card's CAN_BE_UPPED or CAN_BE_AFFECTED check. Otherwise it records the card, logs and
 * processes an up event, clears DOWNED, and completes once the rotation animation ends.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventUp;
import open.batoru.game.animations.AnimationCardRotate;
import open.batoru.game.overlay.log.events.LogEventUp;
import open.batoru.ui.UI;

public class ActionUp extends GameAction<CardIndex> {

    private final CardIndex cardIndex;

    public ActionUp(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        // A blocked or invalid up adds nothing to the data table, so an empty table means no card
        // was upped.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null ||
                (!GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) && !GameConst.CardLocation.isLRIG(cardIndex.getLocation())) ||
                !cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.DOWNED) ||
                (getSourceAbility() != null &&
                        (cardIndex.getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_UPPED)
                                .check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK ||
                                cardIndex.getIndexedInstance().getRCRegistry()
                                        .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED)
                                        .check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK))) {
            setAsCompleted();
            return;
        }

        getDataTable().add(cardIndex);

        // An up caused by neither an ability nor a cost is not logged.
        if (getSourceAbility() != null || getSourceCost() != null)
            UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEventUp(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()));

        // The event is processed before the DOWNED flag is cleared below.
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(new EventUp(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost()));
        if (isLastAtOnce()) Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();

        cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.DOWNED);

        AnimationCardRotate aniDown = new AnimationCardRotate(cardIndex.getSourceCard3D(), true);
        aniDown.setOnAnimationFinished(this::setAsCompleted);
        aniDown.play();
    }
}
