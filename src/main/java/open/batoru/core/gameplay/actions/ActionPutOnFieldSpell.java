/*
 * Validates and starts the use of a spell card by a given player, moves the card to that player's
 * check zone, and fires the use-spell event. dispatch runs a chain of checks: card known, spell
 * type, spell ability present, LRIG type match, ability condition, the player's CAN_USE_SPELL rule
 * and a payable cost. Any failing check ends the action through setAsCompleted, and the
 * player-facing checks also show a red alert. Before the cost check it applies the optional cost
 * modifier, and for a user other than the original owner it marks the card STOLEN and makes that
 * user the payer. These changes are undone at once if the cost can't be paid, or otherwise by the
 * spell ability's end handler. After the move, dispatchUseSpell processes the event and completes
 * the action.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.events.EventUseSpell;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.game.PlayerField;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.overlay.OverlayAlertMessage;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Puts a spell on the field.
 */
public class ActionPutOnFieldSpell extends GameAction<CardIndex>
{
    /**
     * Null when the action is built from a packet, until onDataReceived resolves it; dispatch
     * checks it again before use.
     */
    private CardIndex cardIndex;
    /**
     * The player using the spell; when it differs from the card's original owner, the use counts
     * as stolen.
     */
    private Game.GamePlayerRole rolePlayerUser;
    /**
     * Optional; when null, the card's cost is used unchanged.
     */
    private CostModifier costModifier;
    
    public ActionPutOnFieldSpell(CardIndex cardIndex)
    {
        // Defaults the user to the card's current owner, so a card now held by the other player
        // counts as stolen.
        this(cardIndex, cardIndex.getCurrentOwnerSafe(), null);
    }
    
    public ActionPutOnFieldSpell(CardIndex cardIndex, Game.GamePlayerRole rolePlayerUser)
    {
        this(cardIndex, rolePlayerUser, null);
    }
    
    public ActionPutOnFieldSpell(CardIndex cardIndex, Game.GamePlayerRole rolePlayerUser, CostModifier costModifier)
    {
        this.cardIndex = cardIndex;
        this.rolePlayerUser = rolePlayerUser;
        this.costModifier = costModifier;
    }
    
    /**
     * Packet form: card and user stay null until dispatch requests data and onDataReceived fills
     * them in.
     */
    public ActionPutOnFieldSpell(PacketParser pp)
    {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch()
    {
        // For an unresolved card, the first pass asks for data through requestData; if data was
        // already received and the card is still unresolved, the action ends with nothing done.
        if (cardIndex == null || cardIndex.getIndexedInstance() == null)
        {
            if (!isDataReceived())
            {
                requestData();
            } else
            {
                setAsCompleted();
            }
            return;
        }
        
        if (cardIndex.getCardReference().getType() != CardConst.CardType.SPELL)
        {
            setAsCompleted();
            return;
        }
        
        Optional<SpellAbility> abilitySpell = SpellAbility.findSpellAbility(cardIndex);
        if (abilitySpell.isEmpty())
        {
            setAsCompleted();
            return;
        }
        // Refreshes the spell's cost before the condition and payment checks below read it.
        abilitySpell.get().updateDynamicCost();
        
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerUser);
        
        // check LRIG zone
        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        // A card whose primary LRIG type is NO_LRIG_LIMIT skips the match against the top card of
        // the user's LRIG zone.
        if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardConst.CardLRIGType.NO_LRIG_LIMIT
                && !cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType()))
        {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SIGNI_LRIG"), Color.RED, 600);
            setAsCompleted();
            return;
        }
        
        // check timings
        if (abilitySpell.get().getConditionState(cardIndex) == AbilityCondition.ConditionState.BAD)
        {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"), Color.RED, 600);
            setAsCompleted();
            return;   
        }
        
        // check if player can use a spell now
        if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser)
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL)
                .check(rolePlayerUser, cardIndex) == RuleCheck.RuleCheckState.BLOCK)
        {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_USE"), Color.RED, 600);
            setAsCompleted();
            return;
        }
        
        // check cost
        if (costModifier != null)
        {
            // Changes the card's cost in place. Both later outcomes put it back with restore: the
            // failed-payment branch does it directly, and the ability end handler does it after a
            // use.
            costModifier.modify(cardIndex.getIndexedInstance().getCost(), cardIndex, null);
        }
        
        // Compares the user with the original owner looked up by card id, not with the current
        // owner.
        boolean isStolen = rolePlayerUser != CardIndex.getOriginalOwner(cardIndex.getId());
        if (isStolen)
        {
            // mark the card as used by a player who is not its original owner
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(GameConst.CardStateFlag.STOLEN);
            abilitySpell.get().getCostLists().forEach(costList -> costList.setPayerRole(rolePlayerUser));
        }
        
        if (costModifier != null || isStolen)
        {
            // Runs when the spell ability ends, restoring the cost and setting the original owner
            // back as payer after a successful use.
            abilitySpell.get().setOnAbilityEnd(() -> {
                if (costModifier != null)
                {
                    costModifier.restore(cardIndex.getIndexedInstance().getCost());
                }
                
                if (isStolen)
                {
                    abilitySpell.get().getCostLists().forEach(costList -> costList.setPayerRole(
                            CardIndex.getOriginalOwner(cardIndex.getId())));
                }
            });
        }
        
        // Updates constant abilities after the flag and cost changes above, before canPayCost
        // reads the cost.
        Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        
        // This failure path undoes the modifier, the STOLEN flag and the payer role by hand,
        // because the end handler set above belongs to the ability's end.
        if (!abilitySpell.get().canPayCost())
        {
            OverlayAlertMessage.show(LanguageParser.getString("UI_GAME_ALERT_SPELL_COST"), Color.RED, 600);
            if (costModifier != null)
            {
                costModifier.restore(cardIndex.getIndexedInstance().getCost());
            }
            
            if (isStolen)
            {
                cardIndex.getIndexedInstance().getCardStateFlags().removeValue(GameConst.CardStateFlag.STOLEN);
                abilitySpell.get().getCostLists().forEach(costList -> costList.setPayerRole(
                        CardIndex.getOriginalOwner(cardIndex.getId())));
            }
            
            setAsCompleted();
            return;
        }
        
        // The spell's card is the action's single result entry.
        getDataTable().add(cardIndex);
        
        // A card already in the check zone skips the move animation and goes straight to the use
        // event.
        if (cardIndex.getLocation() != GameConst.CardLocation.CHECK_ZONE)
        {
            // animate move
            AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(), 
                    field.getCheckZone());

            if (isStolen)
            {
                // Adds a 180-degree turn around the z axis for a card used by a player other than
                // its original owner.
                aniMove.setRotationOffset(new Vector3D(0, 0, 180));
            }

            aniMove.setOnAnimationFinished(this::dispatchUseSpell);
            aniMove.play();
        } else
        {
            dispatchUseSpell();
        }
    }
    
    private void dispatchUseSpell()
    {
        // Triggers the abilities that react to the spell use and waits for them before this action
        // completes.
        Game.getCurrentGame().getGameRules().getEffectProcessor()
                .processAbilitiesAndWait(new EventUseSpell(cardIndex, getSourceAbility()));

        // Waiting effects are resolved only by the last action of an at-once group.
        if (isLastAtOnce())
        {
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
        }

        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Argument 1 holds the card; if it can't be resolved, cardIndex stays null and dispatch
        // ends the action.
        CardIndex.getCardFromPacketData(pp.getDataArgument(1)).ifPresent(
                (card3D) -> cardIndex = card3D.getCardIndex());
        
        if (rolePlayerUser == null && cardIndex != null)
        {
            // With exactly two arguments, no user was sent and the card's current owner is taken;
            // with more, argument 2 is parsed as the role id.
            if (pp.getDataArgsNum() == 2)
            {
                rolePlayerUser = cardIndex.getCurrentOwnerSafe();
            } else
            {
                rolePlayerUser = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(2)));
            }
        }
    }
}
