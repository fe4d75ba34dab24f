package open.batoru.core.gameplay.control;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleValueType;
import open.batoru.core.gameplay.rulechecks.player.RuleCheckCanPlaceSIGNIOnZone;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.UseCondition;
import open.batoru.data.ability.UseCondition.UseRequirement;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.UI;

/**
 * Static checks that decide whether a spell, SIGNI, Resona or Key can be played by a player. Every
 * check reads the current game and field state and changes nothing, except that a spell's dynamic
 * cost is refreshed.
 */
public final class UtilCardPlayableControl
{
    /**
     * Enum that represents the result for
     * the {@link UtilCardPlayableControl#isPlayable(Game.GamePlayerRole, CardIndex, Ability)} method.
     */
    public enum PlayableResult
    {
        /**
         * The card is not allowed to be played at all.
         */
        NOT_ALLOWED,
        /**
         * No zone has been found to be available
         * to place the card to be played, either
         * because of the max allowed field SIGNI limit
         * or because there is actually no
         * unoccupied zone available.
         */
        ZONE_NO_AVAILABLE,
        /**
         * The SIGNI/Resona is not allowed to be placed
         * on the LRIG type that is being played on.
         */
        LRIG_TYPE_MISMATCH,
        /**
         * The SIGNI/Resona level is exceeding
         * the level of the played on LRIG.
         */
        LRIG_EXCEED_LEVEL,
        /**
         * The SIGNI/Resona limit is exceeding
         * the limit of the played on LRIG.
         */
        LRIG_EXCEED_LIMIT,
        /**
         * The use conditions were not met
         * to put the card on field.
         */
        USE_CONDITION_FAIL,
        /**
         * Generic failure result, e.g. a spell without
         * a usable ability or with costs that can't be paid,
         * or a card type that can't be played.
         */
        GENERIC_FAIL,
        /**
         * The spell/SIGNI/Resona is allowed to be played.
         */
        OK,
    }

    /**
     * Checks the <b>spells</b>, <b>SIGNI</b>, <b>Resona</b> and <b>Keys</b>.<br>
     * <br>
     * Checks if the card can be played or so.<br>
     * When checking for modular rules, always specify the <b>source ability</b>,
     * which describes the mean of putting the card on field.
     *
     * @param rolePlayerUser the player role that checks this result
     * @param cardIndex the card index to check
     * @return the {@link PlayableResult} for the given card
     *
     * @see #isPlayable(Game.GamePlayerRole, CardIndex, Ability, GameConst.CardLocation, boolean)
     * @see #isZoneAvailable(Game.GamePlayerRole, CardIndex, Ability, GameConst.CardLocation)
     */
    public static PlayableResult isPlayable(Game.GamePlayerRole rolePlayerUser,
                                            CardIndex cardIndex,
                                            Ability sourceAbility)
    {
        // A null location means any free SIGNI zone is acceptable. Passing false means use
        // conditions are always enforced.
        return UtilCardPlayableControl.isPlayable(rolePlayerUser, cardIndex, sourceAbility, null, false);
    }

    /**
     * Checks the <b>spells</b>, <b>SIGNI</b>, <b>Resona</b> and <b>Keys</b>.<br>
     * <br>
     * Checks if the card can be played or so.<br>
     * When checking for modular rules, always specify the <b>source ability</b>,
     * which describes the mean of putting the card on field.<br>
     * <br>
     * The {@code newLocation} parameter specifies that the user wants to put the card
     * on the given specific SIGNI zone. If that's not available, then it should fail.
     *
     * @param rolePlayerUser the player role that checks this result
     * @param cardIndex the card index to check
     * @param ignoreRiseConditions if the SIGNI/Resona use conditions should be skipped
     * @return the {@link PlayableResult} for the given card
     *
     * @see #isPlayable(Game.GamePlayerRole, CardIndex, Ability)
     * @see #isZoneAvailable(Game.GamePlayerRole, CardIndex, Ability, GameConst.CardLocation)
     */
    public static PlayableResult isPlayable(Game.GamePlayerRole rolePlayerUser,
                                            CardIndex cardIndex,
                                            Ability sourceAbility,
                                            GameConst.CardLocation newLocation,
                                            boolean ignoreRiseConditions)
    {
        // The player field is read from the game tab of the UI, so this check relies on that scene
        // being loaded for the current game.
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerUser);
        // The top card of the LRIG zone supplies the type, level and limit used below. An empty
        // LRIG zone is not handled here.
        final CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();

        // check same LRIG limit
        if(cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardLRIGType.NO_LRIG_LIMIT)
        {
            // This runs before the type switch, so a LRIG type mismatch rejects spells and Keys
            // too, not only SIGNI and Resona.
            final boolean isSameLRIGType = cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType());
            if(!isSameLRIGType)
            {
                return PlayableResult.LRIG_TYPE_MISMATCH;
            }
        }

        switch(cardIndex.getCardReference().getType())
        {
            case RESONA:
            case SIGNI:
                // check SIGNI placing rules
                if(cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_PUT_ON_FIELD).check(cardIndex, sourceAbility) == RuleCheckState.BLOCK ||
                   cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(cardIndex, sourceAbility, CardLocation.SIGNI_CENTER) == RuleCheckState.BLOCK)
                {
                    // SIGNI_CENTER stands in for every SIGNI zone in the move check. Per-zone
                    // placement is checked later in isZoneAvailable.
                    return PlayableResult.NOT_ALLOWED;
                }

                // check LRIG level limit
                if(cardIndex.getIndexedInstance().getLevel().getValue() > cardIndexLRIG.getIndexedInstance().getLevel().getValue())
                {
                    // The comparison is strict, so an equal level is allowed. For example, a level
                    // 3 card on a level 3 LRIG passes, and a level 4 card fails.
                    return PlayableResult.LRIG_EXCEED_LEVEL;
                }

                final UseCondition useCondition = cardIndex.getIndexedInstance().getUseCondition();
                if(useCondition != null && !ignoreRiseConditions)
                {
                    // check for use condition existence
                    for(int i = 0; i < useCondition.getTotalRequirements(); ++i)
                    {
                        final UseRequirement requirement = useCondition.getRequirement(i);
                        // Only requirement 0 is flagged as first. Field placement is checked only
                        // for that requirement, unless it is a rise requirement.
                        final PlayableResult result = checkUseRequirementResult(i == 0, requirement, newLocation, rolePlayerUser, cardIndex, sourceAbility, cardIndexLRIG, field);
                        if(result != PlayableResult.OK)
                        {
                            // use requirement not met, the card is still not playable
                            return result;
                        }
                    }

                    // all use requirements met, Resona also checks for available zones but SIGNI doesn't
                    if(cardIndex.getCardReference().getType() != CardType.RESONA)
                    {
                        // A SIGNI whose use conditions pass returns here. It skips the count,
                        // limit and zone checks below, because checkUseRequirementResult has
                        // already done whatever placement checks apply.
                        return PlayableResult.OK;
                    }
                }

                // the only result left to check is if the player can put it on the field
                if(field.getSIGNICount(true) + 1 > Game.getCurrentGame()
                                                       .getGameRules()
                                                       .getPlayerRuleChecks(rolePlayerUser)
                                                       .getRuleValue(PlayerRuleValueType.MAX_ALLOWED_SIGNI)
                                                       .getValue())
                {
                    // Adding this card must not push the count past MAX_ALLOWED_SIGNI. For
                    // example, 3 SIGNI on the field with a maximum of 3 gives 4 > 3, which fails.
                    return PlayableResult.ZONE_NO_AVAILABLE;
                }

                // check limit sum
                if(cardIndex.getSIGNILimitConsumption() + field.getSIGNILimitSum() > cardIndexLRIG.getIndexedInstance().getLimit().getValue())
                {
                    // The new card's consumption plus the field's current sum must fit the LRIG
                    // limit. For example, 2 + 8 > 9 fails, while 1 + 8 = 9 passes.
                    return PlayableResult.LRIG_EXCEED_LIMIT;
                }

                if(newLocation == null)
                {
                    // when choosing the zones to put the card on to, available zones must be checked first.
                    for(SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
                    {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                        // Occupied zones are skipped. The first free zone that passes
                        // isZoneAvailable is enough, so the order of the values does not change
                        // the result.
                        if(FieldZone.isOccupied(zoneSIGNI) || !isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, zoneSIGNI.getZoneLocation()))
                        {
                            continue;
                        }
                        return PlayableResult.OK;
                    }
                }
                else
                {
                    // when getting a specific location, must be checked the zone and the location at the zone
                    final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(SIGNIZonePosition.getSIGNIPositionByCardLocation(newLocation));
                    // The requested location is reduced to its zone position, and the zone's own
                    // location is what gets checked. An occupied requested zone fails even if
                    // other zones are free.
                    if(!FieldZone.isOccupied(zoneSIGNI) && isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, zoneSIGNI.getZoneLocation()))
                    {
                        return PlayableResult.OK;
                    }
                }
                // This is reached when no free zone passes. Every path of this case returns, so
                // control never falls into SPELL.
                return PlayableResult.ZONE_NO_AVAILABLE;
            case SPELL:
                // spells don't have these rules at all, so it just checks if there are conditions not met for activating any properties/costs (usually costs)
                if(Game.getCurrentGame().getGameRules()
                                        .getPlayerRuleChecks(rolePlayerUser)
                                        .getRuleCheck(PlayerRuleCheckType.CAN_USE_SPELL)
                                        .check(rolePlayerUser, cardIndex) == RuleCheckState.BLOCK)
                {
                    return PlayableResult.NOT_ALLOWED;
                }

                final Optional<SpellAbility> abilitySpell = SpellAbility.findSpellAbility(cardIndex);
                // Only a BAD condition state rejects the spell. Any other state moves on to the
                // cost check.
                if(abilitySpell.isEmpty() || abilitySpell.get().getConditionState(cardIndex) == ConditionState.BAD)
                {
                    return PlayableResult.GENERIC_FAIL;
                }
                // The dynamic cost must be recomputed before canPayCost, otherwise affordability
                // would be judged against a stale cost.
                abilitySpell.get().updateDynamicCost();
                return abilitySpell.get().canPayCost() ? PlayableResult.OK : PlayableResult.GENERIC_FAIL;
            case KEY:
                // keys don't have much rules though they need to check if the use condition exists
                if((cardIndex.getIndexedInstance().getUseCondition() == null || cardIndex.getIndexedInstance().getUseCondition().checkAllRequirements()) &&
                   cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_PUT_ON_FIELD).check(cardIndex, sourceAbility) != RuleCheckState.BLOCK)
                {
                    // A missing use condition counts as met. ignoreRiseConditions and newLocation
                    // have no effect on Keys.
                    return PlayableResult.OK;
                }
                return PlayableResult.NOT_ALLOWED;
            default:
                // Any card type not listed above can never be played.
                return PlayableResult.GENERIC_FAIL;
        }
    }

    /**
     * Checks if a use condition's requirement is a valid set of targets for the given condition.
     *
     * @param isFirst if the given requirement is the first in the chain of requirements
     * @param requirement the requirement to check
     * @param newLocation the new card's {@link CardLocation} where the card will be moved into
     * @param rolePlayerUser the role of the player to check whether the operation is valid
     * @param cardIndex the card to select
     * @param sourceAbility the source ability of the card to select
     * @param cardIndexLRIG the {@link CardIndex} of the player's top LRIG
     * @param field the {@link PlayerField} that this check is for
     * @return the result for a certain {@link UseRequirement}
     */
    private static PlayableResult checkUseRequirementResult(boolean isFirst,
                                                            UseRequirement requirement,
                                                            GameConst.CardLocation newLocation,
                                                            Game.GamePlayerRole rolePlayerUser,
                                                            CardIndex cardIndex,
                                                            Ability sourceAbility,
                                                            CardIndex cardIndexLRIG,
                                                            PlayerField field)
    {
        final TargetFilter filter = requirement.filter();
        // Resona always takes the else branch. A SIGNI takes the rise branch only when its filter
        // hints at SIGNI_CENTER.
        if(cardIndex.getCardReference().getType() != CardType.RESONA && filter.getHintLocationsData().contains(CardLocation.SIGNI_CENTER))
        {
            // get exported data
            DataTable<CardIndex> data = filter.getExportedData(true);
            // There must be at least as many exported candidates as the requirement picks. For
            // example, needing 2 picks with 1 candidate fails.
            if(data.size() < requirement.picks())
            {
                return PlayableResult.USE_CONDITION_FAIL;
            }
            if(newLocation == null)
            {
                // for each SIGNI which will be risen upon, find if it fits at least one available zone
                for(int ii = 0; ii < data.size(); ++ii)
                {
                    final CardIndex cardIndexToRiseOn = data.get(ii);
                    // The zone is checked at the location of the SIGNI being risen upon, and that
                    // zone is occupied by design. For this reason no occupancy check is made here.
                    if(!isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, cardIndexToRiseOn.getLocation()))
                    {
                        continue;
                    }
                    // One target whose zone passes is enough. This branch does not check the SIGNI
                    // count or the limit sum.
                    return PlayableResult.OK;
                }
            }
            // when using a newLocation it's a specific location, thus that location must be available
            else if(isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, newLocation))
            {
                // With a fixed location, only that location counts. If it fails, the result falls
                // through to ZONE_NO_AVAILABLE.
                return PlayableResult.OK;
            }
        }
        else
        {
            // The count of valid targets must cover the picks. An empty target set fails whenever
            // picks is above 0.
            if(filter.getValidTargetsCount(true) < requirement.picks())
            {
                return PlayableResult.USE_CONDITION_FAIL;
            }
            // Later requirements only need enough targets. Repeating the placement checks for them
            // would not change the result.
            if(!isFirst)
            {
                // only the first requirement checks the field placement
                return PlayableResult.OK;
            }

            // check SIGNI field limit
            if(field.getSIGNICount(true) + 1 > Game.getCurrentGame()
                                                    .getGameRules()
                                                    .getPlayerRuleChecks(rolePlayerUser)
                                                    .getRuleValue(PlayerRuleValueType.MAX_ALLOWED_SIGNI)
                                                    .getValue())
            {
                return PlayableResult.ZONE_NO_AVAILABLE;
            }

            // check limit sum
            if(cardIndex.getSIGNILimitConsumption() + field.getSIGNILimitSum() > cardIndexLRIG.getIndexedInstance().getLimit().getValue())
            {
                return PlayableResult.LRIG_EXCEED_LIMIT;
            }

            if(newLocation == null)
            {
                // when choosing the zones to put the card on to, available zones must be checked first.
                for(SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
                {
                    final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
                    if(FieldZone.isOccupied(zoneSIGNI) || !isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, zoneSIGNI.getZoneLocation()))
                    {
                        continue;
                    }
                    return PlayableResult.OK;
                }
            }
            else
            {
                // when getting a specific location, must be checked the zone and the location at the zone
                final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(SIGNIZonePosition.getSIGNIPositionByCardLocation(newLocation));
                if(!FieldZone.isOccupied(zoneSIGNI) && isZoneAvailable(rolePlayerUser, cardIndex, sourceAbility, zoneSIGNI.getZoneLocation()))
                {
                    return PlayableResult.OK;
                }
            }
        }
        // This is reached when neither branch found a usable zone, including a rise requirement
        // with no fitting target.
        return PlayableResult.ZONE_NO_AVAILABLE;
    }

    /**
     * Checks if only a certain zone is available to put the {@code cardIndex}'s
     * card on field or not.<br>
     * <br>
     * This method does not consider player's choices yet, only returning
     * if the checks are passed.<br>
     * A {@link ZoneSIGNI} must be available to the {@link #isPlayable(Game.GamePlayerRole, CardIndex, Ability)} method.
     *
     * @param rolePlayerUser the player role that checks this result
     * @param cardIndex the card index to check for it's 'can be put on field' rule checks
     * @param location the location of the zone to check if it's available or not
     * @return {@code true} if the given zone is available, {@code false} if such zone is not available
     *
     * @see #isPlayable(Game.GamePlayerRole, CardIndex, Ability, GameConst.CardLocation, boolean)
     */
    public static boolean isZoneAvailable(Game.GamePlayerRole rolePlayerUser,
                                          CardIndex cardIndex,
                                          Ability sourceAbility,
                                          GameConst.CardLocation location)
    {
        // The rules are read per role from the current game, so placement restrictions can differ
        // between players.
        final PlayerRuleCheckRegistry registry = Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser);
        // The location must map to a SIGNI zone position.
        final SIGNIZonePosition zonePosition = SIGNIZonePosition.getSIGNIPositionByCardLocation(location);
        // The three checks short-circuit, so the placement cost is evaluated only after both rule
        // checks pass. With no source ability, the cost check receives a null source card.
        return RuleCheckCanPlaceSIGNIOnZone.matchesResult((RuleCheckCanPlaceSIGNIOnZone) registry.getRuleCheck(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), rolePlayerUser, cardIndex, sourceAbility, zonePosition) &&
               registry.getRuleCheck(PlayerRuleCheckType.CAN_PUT_SIGNI_ON_FIELD).check(rolePlayerUser, cardIndex, sourceAbility, zonePosition) == RuleCheckState.OK &&
               AbilityCostList.canPayDataCostLists(((AbilityCost) registry.getRuleCheck(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE).check(rolePlayerUser, sourceAbility != null ? sourceAbility.getSourceCardIndex() : null, sourceAbility, cardIndex, zonePosition))
                                                     .getSourceCostList()
                                                     .getSourceDataCostLists());
    }

    /**
     * This class holds only static helpers and is not meant to be instantiated.
     */
    private UtilCardPlayableControl()
    {
    }
}
