/*
 * Moves the top card of a player's LifeCloth to the Check zone and reports that CardIndex as its
 * result, or null when the zone is empty or a rule check blocks the crush. dispatch works in two
 * passes. The first pass builds a crush event, offers it to active override actions and otherwise
 * requests data. The pass that runs with data received builds the move event, advances the
 * LifeCloth tracker and animates the card. When the animation finishes, it settles the LifeBurst
 * state, processes the move and crush events and, for the last crush of a group outside mid
 * effects, resolves waiting effects.
 */
package open.batoru.core.gameplay.actions;

import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.events.EventCrush;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.ZoneLifeCloth;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;
import open.batoru.game.overlay.log.events.LogEventMove;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * A game action that moves the top card of LifeCloth of a player to the Check zone.
 * On completion, can set data with the crushed card index.
 */
public class ActionCrush extends GameAction<CardIndex>
{
    /**
     * Role whose LifeCloth zone, Check zone, rule checks and tracker are used throughout.
     */
    private final Game.GamePlayerRole rolePlayer;
    /**
     * Only ACTIVATE can leave the crushed card's LifeBurst pending; any other value takes the
     * mute-and-remove branch.
     */
    private final AbilityConst.LifeBurst lifeBurst;
    /**
     * Copied into every EventCrush built here; it stays false unless setIsAttackDamage is called
     * before dispatch.
     */
    private boolean isAttackDamage;
    /**
     * Stays null when the action is non-overridable and has no source override result, and then no
     * crush triggers are processed for it.
     */
    private EventCrush eventCrush;
    /**
     * Re-read from the top card on every dispatch pass, so the card used on the data pass is the
     * current top card.
     */
    private CardIndex cardIndex;

    /**
     * Constructs an action to put a card in LifeCloth zone of a player to Check zone.
     * @param rolePlayer player's role.
     * @param lifeBurst {@code ACTIVATE} to automatically activate LifeBurst of the card.
     */
    public ActionCrush(Game.GamePlayerRole rolePlayer, AbilityConst.LifeBurst lifeBurst)
    {
        this.rolePlayer = rolePlayer;
        this.lifeBurst = lifeBurst;
    }

    /**
     * For internal use only. Attack logic code must determine
     * the cause for triggering crush and not user.
     */
    public void setIsAttackDamage()
    {
        isAttackDamage = true;
    }

    @Override
    protected void dispatch()
    {
        // The zone is reached through the UI game field for this role.
        ZoneLifeCloth zoneLifeCloth = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getLifeClothZone();

        // An empty LifeCloth still gives the data table an entry, null, before completing.
        if (zoneLifeCloth.getTotalCards() == 0)
        {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // A BLOCK from CAN_LC_BE_CRUSHED ends the action like an empty zone, with a green flash on
        // the LifeCloth.
        if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_LC_BE_CRUSHED).check(rolePlayer, this)
                == RuleCheck.RuleCheckState.BLOCK)
        {
            zoneLifeCloth.flashZoneMesh(Color.GREEN);
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        cardIndex = zoneLifeCloth.getTopCard().getCardIndex();

        if (!isDataReceived())
        {
            // Create event if the action is overridable or has a source override result
            if (!isNonOverridableAction() || getSourceOverrideResult() != null)
            {
                // The event is tied to this action's at-once group, so override actions see the
                // whole group.
                eventCrush = new EventCrush(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), isAttackDamage);
                eventCrush.setAtOnce(this);

                // When an override action takes over, dispatch stops here without requesting data
                // or completing.
                if (applyActiveOverrideActions(rolePlayer, eventCrush))
                    return;
            }

            // Nothing has moved yet; the card is moved only in a dispatch pass where
            // isDataReceived is true.
            requestData();
            return;
        }

        // On the data pass the crush event is rebuilt only if the first pass created one and it
        // has no caller; a null event stays null.
        if (eventCrush != null && eventCrush.getCaller() == null)
        {
            eventCrush = new EventCrush(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), isAttackDamage);
            eventCrush.setAtOnce(this);
        }

        // Crushed card goes to Check zone.
        EventMove eventMove = new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), GameConst.CardLocation.CHECK_ZONE);
        eventMove.setAtOnce(this);
        // The move is logged with the CRUSH hint, and that log event is passed to the tracker
        // below.
        setLogEvent(new LogEventMove(eventMove, AbilityConst.ActionHint.CRUSH));

        // The tracker box is kept for the animation callback, which either links it to the
        // LifeBurst ability or disables its LifeBurst icon.
        OverlayGameLogLifeClothTracker.LifeClothTrackerBox lifeClothTrackerBox = UI.getTabGame().getFieldSceneOverlay()
            .getGameLog().getLifeClothTracker(rolePlayer)
            .moveNext(cardIndex.getImageSet(), true, getLogEvent());

        // The result is stored before the animation starts, while completion waits for the
        // animation callback.
        getDataTable().add(cardIndex);

        AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
                UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getCheckZone());

        aniMove.setOnAnimationFinished(() ->
        {
            // Constant abilities are refreshed once the card has reached the Check zone, before
            // the CAN_USE_LB rule check runs.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

            // LifeBurst stays pending only when lifeBurst is ACTIVATE and the CAN_USE_LB check
            // returns OK.
            if (lifeBurst == AbilityConst.LifeBurst.ACTIVATE && Game.getCurrentGame().getGameRules()
                    .getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_LB)
                    .check(rolePlayer, this) == RuleCheck.RuleCheckState.OK)
            {
                // Check if CardIndex has a LifeBurst ability.
                Optional<LifeBurstAbility> abilityLB = cardIndex.getIndexedInstance().findLifeBurstAbility();

                if (abilityLB.isPresent())
                {
                    // A card with a LifeBurst ability is marked UNDECIDED_LIFEBURST instead of
                    // KILL_ME, and its ability is linked to the tracker box.
                    cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.UNDECIDED_LIFEBURST);
                    abilityLB.get().setSourceLifeClothTrackerBox(lifeClothTrackerBox);
                }
                else
                    cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
            }
            else
            {
                // In this branch the card always gets KILL_ME, and any of its unmuted LifeBurst
                // abilities are muted.
                lifeClothTrackerBox.disableLBIcon();

                // Mute any LifeBurst abilities when LifeBurst cannot be used.
                cardIndex.getIndexedInstance()
                        .getAbilityList().stream()
                        .filter(ability -> ability instanceof LifeBurstAbility && !ability.isMuted())
                        .forEach(Ability::mute);

                cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.KILL_ME);
            }

            // The move event's abilities are processed before those of the crush event.
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);

            if (eventCrush != null)
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventCrush);

            // Only the last crush outside mid effects resolves waiting effects
            // and schedules post-attack triggers.
            if (isLastAtOnce() && !isMidEffAction())
            {
                if (eventCrush != null)
                {
                    // Post-attack triggers are deferred twice: first until effect processing
                    // finishes, then to the next idle state, where waiting effects are resolved
                    // again.
                    Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() ->
                    {
                        if (eventCrush.hasPostAttackTriggers())
                        {
                            Game.getCurrentGame().getIdleStateCoordinator().setOnNextIdle(() ->
                            {
                                eventCrush.callPostAttackTriggers(true);
                                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                            });
                        }
                    });
                }

                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }

            // The action completes only from the animation callback, after the events have been
            // processed.
            setAsCompleted();
        });

        aniMove.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Data argument 1 of the packet is assigned to the 3D card of the card read as top card on
        // this pass.
        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), cardIndex.getSourceCard3D());
    }

    @Override
    public boolean applyActiveOverrideActions(Game.GamePlayerRole roleOwner, GameEvent... listEvents)
    {
        // A true result also makes dispatch return early, so the crush is left to the override.
        if (super.applyActiveOverrideActions(roleOwner, listEvents))
        {
            // getSourceOverrideResult is read right after the base method returns true.
            List<OverrideAction> overrideActions = getSourceOverrideResult().getOverrideActions();

            // Process Crush triggers when a Crush override action has override flag 4 set
            if (overrideActions.stream().anyMatch(overrideAction -> overrideAction.getActionEvent() == GameConst.GameEventId.CRUSH
                    && (overrideAction.getOverrideFlags() & OverrideActionList.OverrideFlag.PRESERVE_SOURCES) != 0))
            {
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventCrush);
            }

            return true;
        }

        return false;
    }
}
