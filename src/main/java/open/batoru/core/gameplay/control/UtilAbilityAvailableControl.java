/*
 * Builds lists of abilities a player may activate now, from three sources: one card (plus its
 * owner's player abilities when the card is the LRIG), every card of a zone, or the cards of the
 * bottom player's LRIG deck. Each call makes a fresh list and filters candidates in turn:
 * disabled, muted and use-limit state, rule checks from the current game, a use-timing bitmask,
 * the cut-in card type when the timing is SPELLCUTIN, the ability's condition, and whether its
 * costs can be paid. The state read is global: Game.getCurrentGame() and, for the LRIG deck, the
 * field shown in the UI.
 */
package open.batoru.core.gameplay.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneLRIGAssist;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

public final class UtilAbilityAvailableControl
{
    /**
     * Player abilities come first in the result, followed by the card's own. The flag is a bitmask
     * tested against each ability's active use timing.
     */
    public static List<Ability> getAvailableActionAbilities(final int flagUseTiming, final CardIndex cardIndex)
    {
        final List<Ability> cacheActionAbilities = new ArrayList<>();

        //Check for player abilities first
        if(cardIndex.getLocation() == GameConst.CardLocation.LRIG)
        {
            final List<Ability> listPlayerAbilities = Game.getCurrentGame()
                .getPlayerGameData(cardIndex.getIndexedInstance().getCurrentOwner()).getPlayerAbilities();
            for(final Ability ability : listPlayerAbilities)
            {
                // Player abilities are checked through PlayerRuleCheckData with no card, and any
                // state other than OK skips them.
                if(!(ability instanceof ActionAbility)
                    || ability.isDisabled()
                    || ability.isMuted()
                    || ability.isUseLimited()
                    || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                            .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(new PlayerRuleCheckData(cardIndex.getIndexedInstance().getCurrentOwner(), null, ability)) != RuleCheck.RuleCheckState.OK)
                    continue;

                // Bitmask test: an ability timing of 0b0101 against a flag of 0b0010 gives 0 and
                // is skipped, while a flag of 0b0100 passes.
                if((ability.getActiveUseTiming().getValue() & flagUseTiming) == 0)
                    continue;

                // Player abilities are not tested here for bond, cut-in type or active location,
                // as the card abilities below are.
                if(ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD
                    && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists()))
                    cacheActionAbilities.add(ability);
            }
        }

        // Card abilities go through the same filters; here the CAN_USE_ABILITY check is given the
        // card itself.
        for(final Ability ability : cardIndex.getIndexedInstance().getAbilityList())
        {
            if(!(ability instanceof ActionAbility)
                || ability.isDisabled()
                || ability.isUseLimited()
                || ability.isMuted())
                continue;

            // A bonded ability counts only while its source card has an active bond.
            if(ability.isBonded() && !ability.getSourceCardIndex().getIndexedInstance().hasActiveBond())
                continue;

            if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(cardIndex.getIndexedInstance().getCurrentOwner(), cardIndex, ability) != RuleCheck.RuleCheckState.OK)
                continue;

            if((ability.getActiveUseTiming().getValue() & flagUseTiming) == 0)
                continue;

            // Only when the flag is exactly SPELLCUTIN: the cut-in response's card type must equal
            // the card type the ability expects to cut in against.
            if(flagUseTiming == CardConst.UseTiming.SPELLCUTIN
                && Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() != ability.getCutInExpectedCardType())
                continue;

            // The ability must also be in a location where it is active, and its condition may be
            // in any state except BAD.
            if(ability.isInActiveLocation()
                && ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD
                && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists()))
                cacheActionAbilities.add(ability);
        }
        return cacheActionAbilities;
    }

    /**
     * Scans every card in the zone. Abilities flagged CAN_USE_AS_MANUAL_ACTION are admitted even
     * when they are not ActionAbility, and they follow a separate path.
     */
    public static List<Ability> getAvailableActionAbilities(final int flagUseTiming, final Zone zone)
    {
        final List<Ability> cacheActionAbilities = new ArrayList<>();

        // The card list is indexed up to getTotalCards, so the two are expected to agree.
        for(int i = 0; i < zone.getTotalCards(); i++)
        {
            final Card3D card = zone.getZoneCardList().get(i);
            final CardIndex cardIndex = card.getCardIndex();

            for(final Ability ability : cardIndex.getIndexedInstance().getAbilityList())
            {
                final boolean isAltManualAct = (ability.getFlags().getValue() & Ability.AbilityFlag.CAN_USE_AS_MANUAL_ACTION) != 0;
                if(!(ability instanceof ActionAbility) && !isAltManualAct)
                    continue;

                if(ability.isDisabled()
                    || ability.isUseLimited()
                    || ability.isMuted())
                    continue;

                // The condition check applies to both paths before they split.
                if(ability.getConditionState(ability.getSourceCardIndex()) == AbilityCondition.ConditionState.BAD)
                    continue;

                if(!isAltManualAct)
                {
                    // On the ordinary path, only abilities owned by the current game's player role
                    // are offered.
                    if(ability.getAbilityOwner() != Game.getCurrentGame().getPlayerRole())
                        continue;

                    if(ability.isBonded() && !ability.getSourceCardIndex().getIndexedInstance().hasActiveBond())
                        continue;

                    if(Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(cardIndex.getIndexedInstance().getCurrentOwner(), cardIndex, ability) != RuleCheck.RuleCheckState.OK)
                        continue;

                    if((ability.getActiveUseTiming().getValue() & flagUseTiming) == 0)
                        continue;

                    if(flagUseTiming == CardConst.UseTiming.SPELLCUTIN
                        && Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() != ability.getCutInExpectedCardType())
                        continue;

                    if(ability.isInActiveLocation()
                        && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists()))
                        cacheActionAbilities.add(ability);
                }
                else if(ability instanceof SpellAbility)
                {
                    // A flagged ability is offered only if it is a SpellAbility, so a flagged
                    // ability of any other kind is never added. It also needs the flag to be
                    // exactly MAIN and a CAN_USE_SPELL result of OK.
                    final SpellAbility spellAbility = (SpellAbility) ability;

                    final boolean canPaySpellCosts;
                    if(flagUseTiming == CardConst.UseTiming.MAIN
                        && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                            .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL).check(cardIndex.getIndexedInstance().getCurrentOwner(), cardIndex, ability) == RuleCheck.RuleCheckState.OK)
                    {
                        //Check the costs as payable by the current player, then restore the owner as payer
                        if(ability.getAbilityOwner() != Game.getCurrentGame().getPlayerRole())
                        {
                            // The cost lists are switched to the current player only for the
                            // canPayCost test. They are then set back so they again name the
                            // ability owner as payer, for example when the spell belongs to the
                            // opponent.
                            spellAbility.getCostLists().forEach(costList -> costList.setPayerRole(Game.getCurrentGame().getPlayerRole()));
                            canPaySpellCosts = spellAbility.canPayCost();
                            spellAbility.getCostLists().forEach(costList -> costList.setPayerRole(ability.getAbilityOwner()));
                        }
                        else
                            canPaySpellCosts = spellAbility.canPayCost();

                        if(!canPaySpellCosts)
                            continue;

                        cacheActionAbilities.add(ability);
                    }
                }
            }
        }
        return cacheActionAbilities;
    }

    /**
     * Collects the usable abilities of the cards in the bottom player's LRIG deck:
     * spells, ARTS, keys, pieces, resonas and assist LRIGs.
     */
    public static List<Ability> getAvailableLRIGDeckAbilities(final int flagUseTiming)
    {
        // The current LRIG is the top card of the bottom field's LRIG zone, which must be present.
        // Spell, ARTS, key and piece cards must match its LRIG type.
        final List<Ability> cacheAbilities = new ArrayList<>();

        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        final CardIndex cardIndexCurrentLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        final Game.GamePlayerRole rolePlayer = Game.getCurrentGame().getPlayerRole();
        for(final Card3D card3D : field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList())
        {
            final CardIndex cardIndex = card3D.getCardIndex();

            // Dispatch uses the card reference's type; card types with no case below add nothing.
            final CardConst.CardType cardType = cardIndex.getCardReference().getType();

            switch(cardType)
            {
                case SPELL:
                    // Spells need the flag to equal MAIN exactly. The rule check only rejects
                    // BLOCK, so other non-OK states pass, unlike the OK requirement in the methods
                    // above.
                    if(flagUseTiming == CardConst.UseTiming.MAIN
                        && cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                        && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL).check(rolePlayer, cardIndex) != RuleCheck.RuleCheckState.BLOCK)
                    {
                        final Optional<SpellAbility> ability = SpellAbility.findSpellAbility(cardIndex);
                        if(ability.isPresent()
                            && !ability.get().isDisabled()
                            && !ability.get().isMuted()
                            && ability.get().getConditionState(ability.get().getSourceCardIndex()) != AbilityCondition.ConditionState.BAD
                            && ability.get().canPayCost())
                            cacheAbilities.add(ability.get());
                    }
                    break;
                case ARTS:
                    if(cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                        && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ARTS).check(rolePlayer, cardIndex) != RuleCheck.RuleCheckState.BLOCK)
                    {
                        // ARTS need their ability's timing to share a bit with the flag; no cut-in
                        // type check is made for them.
                        final Optional<ARTSAbility> ability = ARTSAbility.findARTSAbility(cardIndex);
                        if(ability.isPresent())
                        {
                            // The dynamic cost is refreshed before the checks so canPayCost sees
                            // the current cost.
                            ability.get().updateDynamicCost();
                            if(!ability.get().isDisabled()
                                && !ability.get().isMuted()
                                && (ability.get().getActiveUseTiming().getValue() & flagUseTiming) != 0
                                && ability.get().getConditionState(ability.get().getSourceCardIndex()) != AbilityCondition.ConditionState.BAD
                                && ability.get().canPayCost())
                                cacheAbilities.add(ability.get());
                        }
                    }
                    break;
                case KEY:
                    // Keys, resonas and assist LRIGs contribute the first entry of their ability
                    // list. Keys also need their card-level cost payable, any use condition met,
                    // and the card not blocked from being put on the field.
                    if(cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                        && (cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0
                        && flagUseTiming != CardConst.UseTiming.SPELLCUTIN
                        && AbilityCostList.canPayDataCostListsPrivately(cardIndex.getIndexedInstance().getCost())
                        && (cardIndex.getIndexedInstance().getUseCondition() == null
                            || cardIndex.getIndexedInstance().getUseCondition().checkAllRequirements())
                        && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_PUT_ON_FIELD).check(cardIndex) != RuleCheck.RuleCheckState.BLOCK)
                        cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getFirst());
                    break;
                case PIECE:
                    // Team rule: a piece with no team or DREAM_TEAM passes; otherwise the instance
                    // must belong to the reference's team.
                    if(cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                        && (cardIndex.getCardReference().getLRIGTeam() == null
                        || cardIndex.getCardReference().getLRIGTeam() == CardConst.CardLRIGTeam.DREAM_TEAM
                        || cardIndex.getIndexedInstance().isLRIGTeam(cardIndex.getCardReference().getLRIGTeam()))
                        && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_PIECE).check(rolePlayer, cardIndex) != RuleCheck.RuleCheckState.BLOCK)
                    {
                        final Optional<PieceAbility> ability = PieceAbility.findPieceAbility(cardIndex);
                        // The break below leaves the switch for this card, so a piece that needs
                        // assists is dropped when either assist zone is empty, before its cost is
                        // refreshed.
                        if(ability.isPresent())
                        {
                            //Pieces that need assists require both assist zones to be occupied
                            if(!ability.get().canUseWithoutAssists()
                                && (!FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) || !FieldZone.isOccupied(field.getLRIGAssistZoneRight())))
                                break;
                            // Refreshed here for the same reason as for ARTS. Pieces, unlike ARTS,
                            // also check the cut-in card type when the flag is SPELLCUTIN.
                            ability.get().updateDynamicCost();
                            if(!ability.get().isDisabled()
                                && !ability.get().isMuted()
                                && (ability.get().getActiveUseTiming().getValue() & flagUseTiming) != 0
                                && (flagUseTiming != CardConst.UseTiming.SPELLCUTIN
                                    || Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() == ability.get().getCutInExpectedCardType())
                                && ability.get().getConditionState(ability.get().getSourceCardIndex()) != AbilityCondition.ConditionState.BAD
                                && ability.get().canPayCost())
                                cacheAbilities.add(ability.get());
                        }
                    }
                    break;
                case RESONA:
                    // Resonas pass only if UtilCardPlayableControl.isPlayable returns OK for the
                    // current player, with null as its third argument.
                    if((cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0
                        && flagUseTiming != CardConst.UseTiming.SPELLCUTIN
                        && UtilCardPlayableControl.isPlayable(rolePlayer, cardIndex, null) == UtilCardPlayableControl.PlayableResult.OK)
                        cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getFirst());
                    break;
                case LRIG_ASSIST:
                    // Level limit: an assist of level 2 passes under a level-3 or level-2 LRIG but
                    // not a level-1 one. It must also be able to grow onto the top card of either
                    // assist zone.
                    if(cardIndex.getIndexedInstance().getLevel().getValue() <= field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()
                        && (cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0
                        && flagUseTiming != CardConst.UseTiming.SPELLCUTIN
                        && AbilityCostList.canPayDataCostListsPrivately(cardIndex.getIndexedInstance().getCost())
                        && (canGrowAsAssistLRIG(cardIndex, field.getLRIGAssistZoneLeft())
                            || canGrowAsAssistLRIG(cardIndex, field.getLRIGAssistZoneRight())))
                        cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getFirst());
                    break;
            }
        }
        return cacheAbilities;
    }

    private static boolean canGrowAsAssistLRIG(final CardIndex cardIndex, final ZoneLRIGAssist zoneLRIGAssist)
    {
        // Occupancy is tested first, so an empty zone returns false without reading its top card.
        return FieldZone.isOccupied(zoneLRIGAssist)
            && ActionGrow.canGrowInto(zoneLRIGAssist.getTopCard().getCardIndex(), cardIndex);
    }

    //Static utility class
    private UtilAbilityAvailableControl() { }
}
