/*
 * Resolves a SIGNI attack across the allowed opposing zones. Each allowed zone holding a face-up
 * SIGNI is logged, triggers EventAttackBattle in both directions and is collected as a battle
 * target. An opposite zone without such a target, or one an ASSASSIN attacker skips, marks damage
 * as due when its attack state is DEFAULT. Once effects and rule processing finish, one
 * ActionAttackBattle per target is queued as a single linked group. Then damage to the opponent is
 * queued, and eventAttack.callOnAttackEnd receives the damage outcome, or false when no damage was
 * dealt.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckCanAttackSIGNIZone;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.data.ability.events.EventAttackBattle;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.log.events.LogEventAttackSIGNI;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

/**
 * Action for battling SIGNI with a SIGNI.
 */
public class ActionAttackBattlePre extends GameAction<CardIndex>
{
    private final RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets;
    private final EventAttack eventAttack;
    /**
     * Set while scanning zones; read in the deferred callback to choose between dealing damage and
     * just ending the attack.
     */
    private boolean shouldDoDamage;

    public ActionAttackBattlePre(RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup groupAtkTargets,
                              EventAttack eventAttack)
    {
        this.groupAtkTargets = groupAtkTargets;
        this.eventAttack = eventAttack;
    }

    @Override
    protected void dispatch()
    {
        // Null when the source is not in a SIGNI zone; in that case, or when it has left the
        // field, the action completes without calling onAttackEnd.
        final GameConst.SIGNIZonePosition zonePositionOwn = GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(getSourceCardIndex().getLocation());

        if(zonePositionOwn == null || !getSourceCardIndex().isSIGNIOnField())
        {
            setAsCompleted();
            return;
        }

        final Game.GamePlayerRole rolePlayerOpponent = Game.GamePlayerRole.
            getOpponentRole(getSourceCardIndex().getIndexedInstance().getCurrentOwner());
        final List<CardIndex> cardsToBattle = new ArrayList<>();

        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            if(groupAtkTargets.getState(zonePosition) ==
                SIGNIZoneRuleCheck.SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW)
            {
                ZoneSIGNI zoneSIGNIOP = UI.getTabGame().getFieldScene().getGameField().
                    getPlayerFieldByRole(rolePlayerOpponent).getSIGNIZone(zonePosition);
                Card3D card3DOP = zoneSIGNIOP.getTopCard();

                // Only the zone directly across from the attacker can lead to damage or be skipped
                // by ASSASSIN.
                final boolean isOppositeZone = zonePosition ==
                    GameConst.SIGNIZonePosition.getOppositeSIGNIPosition(zonePositionOwn);

                // A zone is battled if it holds a face-up SIGNI and either the attacker lacks the
                // ASSASSIN flag or the zone is not opposite. For example, an ASSASSIN attacker
                // with its opposite zone and one neighbour allowed battles only the neighbour,
                // while the opposite zone goes to the damage branch.
                if(Card3D.isFaceUpOnField(card3DOP) && ((getSourceCardIndex().getIndexedInstance().
                    getAttackModifierFlags().getValue() & GameConst.AttackModifierFlag.ASSASSIN) == 0 ||
                    !isOppositeZone)) // Modifier flag 2 active = the opposite SIGNI is not battled
                {
                    setLogEvent(new LogEventAttackSIGNI(getSourceCardIndex(), card3DOP.getCardIndex()));
                    // Both battle directions trigger abilities: attacker against target and target
                    // against attacker.
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
                        new EventAttackBattle(getSourceCardIndex(), card3DOP.getCardIndex()),
                        new EventAttackBattle(card3DOP.getCardIndex(), getSourceCardIndex()));
                    cardsToBattle.add(card3DOP.getCardIndex());
                }
                else if(isOppositeZone)
                {
                    // Only the DEFAULT attack state deals damage; any other state just flashes the
                    // opposing zone red.
                    if(groupAtkTargets.getAttackState(zonePosition) ==
                        RuleCheckCanAttackSIGNIZone.SIGNIZoneAttackPositionGroup.AttackZoneState.DEFAULT) {
                        shouldDoDamage = true;
                    }
                    else {
                        zoneSIGNIOP.flashZoneMesh(Color.RED);
                    }
                }
            }
        }

        // Battles and damage are queued only after the battle-event effects and the following rule
        // processing are done.
        Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
            Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(
            () -> {
                ActionAttackBattle prevAction = null;

                if(!cardsToBattle.isEmpty())
                {
                    // setAtOnce links the battles as one group. With two targets, the first gets
                    // (null, 0, 2) and is treated as mid-effect, and the second gets (first, 1,
                    // 2).
                    for(int i = 0; i < cardsToBattle.size(); i ++)
                    {
                        ActionAttackBattle action = new ActionAttackBattle(getSourceCardIndex(), cardsToBattle.get(i));
                        action.setAtOnce(prevAction, i, cardsToBattle.size());
                        prevAction = action;

                        if(i != cardsToBattle.size() - 1) { // Not the last card
                            action.treatAsMidEffAction(); // Should be treated as midway action (until the last command)
                        }

                        Game.getCurrentGame().getActionQueue().addAction(action);
                    }
                }

                // With damage due, the attack end is reported at the next idle after the damage
                // completes, passing whether it succeeded, or false if the damage is overridden.
                if(shouldDoDamage)
                {
                    final LogEventAttackSIGNI logEventAttackSIGNI =
                        new LogEventAttackSIGNI(getSourceCardIndex());

                    FX.run(() -> setLogEvent(logEventAttackSIGNI));
                    ActionDamage action = new ActionDamage(rolePlayerOpponent);
                    action.setSourceCardIndex(getSourceCardIndex());

                    action.setOnActionCompleted(() -> Game.getCurrentGame().getIdleStateCoordinator().
                        setOnNextIdle(() -> eventAttack.callOnAttackEnd(action.isSuccessful())));
                    action.setOnActionOverridden(() -> eventAttack.callOnAttackEnd(false));

                    Game.getCurrentGame().getActionQueue().addAction(action);
                }
                else if(prevAction == null) {
                    eventAttack.callOnAttackEnd(false);
                }
                else
                {
                    // prevAction is the last battle queued, so the attack end is reported once the
                    // whole group has completed.
                    prevAction.setOnActionCompleted(() -> Game.getCurrentGame().getIdleStateCoordinator().
                        setOnNextIdle(() -> eventAttack.callOnAttackEnd(false)));
                    prevAction.setOnActionOverridden(() -> eventAttack.callOnAttackEnd(false));
                }
            }));

        // Resolves the battle events waited on above, which leads on to the callbacks registered
        // just before.
        Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        setAsCompleted();
    }
}
