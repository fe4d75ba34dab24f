/*
 * Battles one SIGNI against another in one direction only. The defender is banished when both
 * cards are still SIGNI on the field, the attacker's power is at least the defender's, and the
 * defender's CAN_BE_BANISHED check passes with the attacker as source. The attacker is never
 * banished here.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

/**
 * Action for battling (one way) two SIGNI on the field.
 */
public class ActionAttackBattle extends GameAction<Void>
{
    private final CardIndex cardIndex, cardIndexOP;

    public ActionAttackBattle(CardIndex cardIndex, CardIndex cardIndexOP)
    {
        this.cardIndex = cardIndex;
        this.cardIndexOP = cardIndexOP;
    }

    @Override
    protected void dispatch()
    {
        // Ties banish: attacker 5000 against defender 5000 passes the >= test; attacker 4000
        // against 5000 queues nothing.
        if(cardIndex.isSIGNIOnField() && cardIndexOP.isSIGNIOnField() &&
            cardIndex.getIndexedInstance().getPower().getValue() >=
                cardIndexOP.getIndexedInstance().getPower().getValue() &&
            cardIndexOP.getIndexedInstance().getRCRegistry().
                getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED).
                    check(cardIndexOP, cardIndex, null, null) == RuleCheck.RuleCheckState.OK)
        {
            ActionBanish actionBanish = new ActionBanish(cardIndexOP);
            actionBanish.setSourceCardIndex(cardIndex);
            Game.getCurrentGame().getActionQueue().addAction(actionBanish);
        }

        // Completes whether or not a banish was queued; the banish itself runs later from the
        // action queue.
        setAsCompleted();
    }
}
