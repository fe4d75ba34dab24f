/*
 * Deals damage to a player and turns it into LifeCloth crushes. Two rule checks run in order:
 * whether the source card can deal damage, then whether the player can be damaged. Either BLOCK
 * completes the action with no result. An active override action ends dispatch early. Otherwise
 * the result true is stored and the damage event is processed. Then one to three ActionCrush
 * actions are queued as one at-once group, or, when the LifeCloth is empty, an ActionGameEnd for
 * the opponent's role. This action completes before the queued actions run.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.overlay.log.events.LogEventDamage;
import open.batoru.ui.UI;

/**
 * A game action that can deal damage to a player. When completed,
 * sets true if the damage was not blocked or overridden.
 */
public class ActionDamage extends GameAction<Boolean>
{
    private final Game.GamePlayerRole rolePlayer;
    /**
     * When set, this action and every crush it queues are treated as mid-effect actions.
     */
    private boolean isNotLastDamageInstance;

    /**
     * Constructs a damaged dealing action.
     * @param rolePlayer player who will receive damaged.
     */
    public ActionDamage(Game.GamePlayerRole rolePlayer)
    {
        this.rolePlayer = rolePlayer;
    }

    /**
     * By default it is assumed that damage is always the last instance.
     * This method must be called for mid-effect damages that are not
     * the last instance.
     */
    public void setIsNotLastDamageInstance()
    {
        isNotLastDamageInstance = true;
    }

    @Override
    protected void dispatch()
    {
        // This must happen before anything else in dispatch.
        if (isNotLastDamageInstance)
            treatAsMidEffAction();

        EventDamage eventDamage = new EventDamage(rolePlayer, getSourceCardIndex(), getSourceAbility());
        setLogEvent(new LogEventDamage(eventDamage));

        // The source card fills both card slots of this rule check data. A source card index is
        // required, because it is dereferenced below without a null check.
        CardRuleCheckData dataRC1 = new CardRuleCheckData(getSourceCardIndex(), getSourceCardIndex(), getSourceAbility(), getSourceCost());

        if (getSourceCardIndex()
                .getIndexedInstance()
                .getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_DEAL_DAMAGE)
                .check(dataRC1) == RuleCheck.RuleCheckState.BLOCK)
        {
            // The log entry is disabled with the ability the rule check reports as blocking.
            getLogEvent().disable(dataRC1.getSourceAbilityRC());

            // Flash red arrow when the source CardIndex is a SIGNI.
            if (GameConst.CardLocation.isSIGNI(getSourceCardIndex().getLocation()))
                ((ZoneSIGNI) getSourceCardIndex().getZoneByLocation()).getZoneArrow().flash(Color.RED);

            setAsCompleted();
            return;
        }

        PlayerRuleCheckData dataRC2 = new PlayerRuleCheckData(rolePlayer, getSourceCardIndex(), getSourceAbility());

        // The player-side check runs only after the card-side check has passed.
        if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_DAMAGED).check(dataRC2) == RuleCheck.RuleCheckState.BLOCK)
        {
            getLogEvent().disable(dataRC2.getSourceAbilityRC());
            UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer)
                    .getLifeClothZone().flashZoneMesh(Color.GREEN);
            setAsCompleted();
            return;
        }

        // An overridden damage returns without a result and without calling setAsCompleted here.
        if (applyActiveOverrideActions(rolePlayer, eventDamage))
            return;

        getDataTable().add(true);

        // The count is read after the result is stored and decides between crushing and ending the
        // game.
        int numLC = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getLifeClothZone().getTotalCards();

        if (numLC > 0)
        {
            // Damage from an ability effect always crushes one card. Only attack damage (no source
            // ability) reads the crush modifiers.
            int numToCrush = 1;

            // Only check number of crush to perform if current damage is not caused by an ability effect.
            if (getSourceAbility() == null)
            {
                // TRIPLE_CRUSH is checked first, so it wins when both modifiers are present.
                if (getSourceCardIndex().getIndexedInstance().hasAttackModifier(GameConst.AttackModifierFlag.TRIPLE_CRUSH))
                    numToCrush = 3;
                else if (getSourceCardIndex().getIndexedInstance().hasAttackModifier(GameConst.AttackModifierFlag.DOUBLE_CRUSH))
                    numToCrush = 2;

                // Never crush more cards than the LifeCloth has.
                if (numToCrush > numLC)
                    numToCrush = numLC;
            }

            // Damage triggers are processed before any crush is queued.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventDamage);

            ActionCrush prevAction = null;

            for (int i = 0; i < numToCrush; i++)
            {
                ActionCrush actionCrush = new ActionCrush(rolePlayer, AbilityConst.LifeBurst.ACTIVATE);

                if (getSourceAbility() == null)
                    actionCrush.setIsAttackDamage();

                actionCrush.setSourceCardIndex(getSourceCardIndex());
                // Each crush is chained to the previous one with its index and the group size,
                // forming one at-once group.
                actionCrush.setAtOnce(prevAction, i, numToCrush);
                prevAction = actionCrush;

                // Example: three crushes from a last damage instance give indices 0 and 1 as mid
                // effects; only index 2 can resolve waiting effects. A non-last damage instance
                // marks all three.
                if (i != numToCrush-1 || isNotLastDamageInstance)
                    actionCrush.treatAsMidEffAction();

                Game.getCurrentGame().getActionQueue().addAction(actionCrush);
            }
        }
        else
        {
            // Reached only when the LifeCloth holds no cards after both rule checks passed.
            ActionGameEnd actionGameEnd = new ActionGameEnd(Game.GamePlayerRole.getOpponentRole(rolePlayer), true);
            actionGameEnd.setSourceAbility(getSourceAbility());
            actionGameEnd.setSourceCardIndex(getSourceCardIndex());
            Game.getCurrentGame().getActionQueue().addAction(actionGameEnd);
        }

        // The queued crushes or game end run after this completion.
        setAsCompleted();
    }
}
