package open.batoru.core.gameplay.rulechecks.player;

import java.util.EnumMap;

import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SequentialValueRuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.DiscardCost;

/**
 * A container class holding PlayerRuleCheck objects and their value parameters<br>
 * for a specific game.<br>
 * It also stores base values for customizable parameters like draw count and max<br>
 * hand size.
 */

public class PlayerRuleCheckRegistry implements Disposable {
    /**
     * Interface for a Player rule check, for the result of a certain rule.
     * <p>
     * Whenever performing an action in a specific game, certain rules might
     * impose restrictions or allowances on actions based on previously defined
     * rules. These classes carry that logic, to be executed when/where those
     * rules are required.
     */
    public interface PlayerRuleCheck<T> extends Disposable {

        /**
         * Verify the current state of this rule check from the received
         * parameters
         *
         * @param data the context data for this rule state
         *
         * @return the necessary value for this rule to be applied
         */
        public T check(PlayerRuleCheckData data);

        /**
         * Verify the current state of this rule check from the received
         * parameters
         *
         * @param rolePlayer the player role that will be affected in this rule
         *
         * @return the necessary value for this rule to be applied
         */
        public default T check(Game.GamePlayerRole rolePlayer) {
            // Source card and ability are both null here, so a check reached through this overload
            // must not rely on either.
            return check(new PlayerRuleCheckData(rolePlayer, null, null));
        }

        /**
         * Verify the current state of this rule check from the received
         * parameters
         *
         * @param rolePlayer the player role that will be affected in this rule
         *
         * @param source the card that is triggering or is the source of
         * this rule check
         *
         * @param ability the ability that is the source of this rule check
         *
         * @param data generic parameters that are dependent to the specific
         * rule being checked
         *
         * @return the necessary value for this rule to be applied
         */
        public default T check(Game.GamePlayerRole rolePlayer, CardIndex source, Ability ability, Object... data) {
            // Extra arguments become the rule's generic data in the order given;
            // RuleCheckCanCardBeMoved, for example, reads the current location at index 0 and the
            // target location at index 1.
            return check(new PlayerRuleCheckData(rolePlayer, source, ability, data));
        }

        /**
         * Verify the current state of this rule check from the received
         * parameters
         *
         * @param rolePlayer the player role that will be affected in this rule
         *
         * @param source the card that is triggering or is the source of this
         * rule check
         *
         * @param data generic parameters that are dependent to the specific
         * rule being checked
         *
         * @return the necessary value for this rule to be applied
         */
        public default T check(Game.GamePlayerRole rolePlayer, CardIndex source, Object... data) {
            // The ability is null here; only the role, the source card and the generic data reach
            // the check.
            return check(new PlayerRuleCheckData(rolePlayer, source, null, data));
        }

        /**
         * Verify the current state of this rule check from the received
         * parameters
         *
         * @param rolePlayer the player role that will be affected in this rule
         *
         * @param action the action which is being verified with this rule
         *
         * @param data generic parameters that are dependent to the specific
         * rule being checked
         *
         * @return the necessary value for this rule to be applied
         */
        public default T check(Game.GamePlayerRole rolePlayer, GameAction<?> action, Object... data) {
            // Source card and ability are read from the action, so a null action throws
            // NullPointerException before the check runs.
            return check(new PlayerRuleCheckData(rolePlayer,
                action.getSourceCardIndex(),
                action.getSourceAbility(),
                data));
        }
    }

    /**
     * Used to classify the helper rule check classes based on what it is meant
     * to check for.
     */
    public static enum PlayerRuleCheckType {
        /**
         * Determines if a SIGNI is allowed to attack.
         */
        CAN_ATTACK,
        /**
         * Determines if a SIGNI is allowed to enter the field in any zone.
         *
         * @see RuleCheckCanPutSIGNIOnField
         */
        CAN_PUT_SIGNI_ON_FIELD,
        /**
         * Determines if a SIGNI is allowed to be placed into specific zones on
         * the field.
         *
         * @see RuleCheckCanPlaceSIGNIOnZone
         */
        CAN_PLACE_SIGNI_ON_ZONE,
        /**
         * Determines if a card can be moved to other locations, based on their
         * rules.
         *
         * @see RuleCheckCanCardBeMoved
         */
        CAN_CARD_BE_MOVED,
        /**
         * Determines if a card is allowed to be damaged.
         */
        CAN_BE_DAMAGED,
        /**
         * Determines if a Life Cloth can be crushed.
         */
        CAN_LC_BE_CRUSHED,
        /**
         * Determines if a player is allowed to guard.
         */
        CAN_GUARD,
        /**
         * Determines if a player is allowed to draw more cards.
         */
        CAN_DRAW,
        /**
         * Determines if a Spell is allowed to be used.
         */
        CAN_USE_SPELL,
        /**
         * Determines if an Arts is allowed to be used.
         */
        CAN_USE_ARTS,
        /**
         * Determines if a Piece is allowed to be used.
         */
        CAN_USE_PIECE,
        /**
         * Determines if a SIGNI can use its effects.
         */
        CAN_USE_ABILITY,
        /**
         * Determines if a SIGNI/card can use its Limit Burst (LB).
         */
        CAN_USE_LB,
        /**
         * Determines if a SIGNI can use its Encore (E) ability.
         */
        CAN_USE_ENCORE,
        /**
         * Determines if a player is allowed to use Bet.
         */
        CAN_USE_BET,
        /**
         * Determines if a player is allowed to pay for effect's costs that
         * require Energy.
         *
         * @see RuleCheckCanPayEner
         */
        CAN_PAY_ENER,
        /**
         * Determines if a player is allowed to lose a game.
         */
        CAN_LOSE_GAME,
        /**
         * Determines if a player is allowed to gain Coins.
         */
        CAN_GAIN_COINS,
        /**
         * Determines if a player is allowed to spend Coins.
         */
        CAN_SPEND_COINS,
        /**
         * Determines if a player is allowed to perform a Refresh step.
         */
        CAN_REFRESH,
        /**
         * Determines if a certain game phase must be skipped.
         *
         * @see RuleCheckMustSkipPhase
         */
        MUST_SKIP_PHASE,
        /**
         * Determines if the turn player must pass.
         */
        MUST_PASS_TURN_PLAYER,
        /**
         * Determines if a Life Cloth is required to be trashed on a Refresh
         * step.
         */
        MUST_TRASH_LC_ON_REFRESH,
        /**
         * Determines the costs required to be paid to guard.
         */
        COST_TO_GUARD,
        /**
         * Determines the **minimum** costs required to be paid to move a SIGNI
         * to a Zone.
         */
        COST_TO_PLACE_SIGNI_ON_ZONE,
        /**
         * Determines the costs required to be paid to disable a LB.
         */
        COST_TO_DISABLE_LB,
        /**
         * Determines the costs required to be paid to up a SIGNI.
         */
        COST_TO_UP,
        /**
         * Determines if there's any card that can be substituted for Energy on
         * a payment.
         *
         * @see DataTableRuleCheck
         */
        DATA_CARDS_ENER_SUBSTITUTE,
        /**
         * Determines if there are alternate costs that can be used to pay for
         * Energy.
         *
         * @see DataTableRuleCheck
         */
        DATA_COSTS_ENER_ALT_PAY,
        /**
         * Used to verify the current state of the check as well as the enqueued
         * phase replacement requests for a certain game phase.
         *
         * @see SequentialValueRuleCheck
         */
        PHASE_REPLACE_NEXT,
        /**
         * Used to mark an action to user confirmation, normally previously
         * disabled.
         *
         * @see ActionOverrideRuleCheck
         */
        ACTION_OVERRIDE,
        /**
         * Used to disable a previously overridden action to be manually
         * blocked.
         */
        BLOCK_OVERRIDE;
    }

    /**
     * Adjustable per-player parameters. Each one starts at the value set in the constructor and is
     * changed through its ModifiableInteger.
     */
    public static enum PlayerRuleValueType {
        DRAW_PHASE_MAX,
        DRAW_PHASE_MULTIPLIER,
        MAX_HAND_SIZE,
        MAX_ALLOWED_SIGNI,
        MAX_ALLOWED_KEYS;
    }

    /**
     * Holds one rule check per type. The constructor fills every constant of both enums, so
     * neither getter returns null until dispose clears the maps.
     */
    private final EnumMap<PlayerRuleCheckType, PlayerRuleCheck<?>> ruleChecks = new EnumMap<>(PlayerRuleCheckType.class);
    private final EnumMap<PlayerRuleValueType, ModifiableInteger> ruleValues = new EnumMap<>(PlayerRuleValueType.class);

    /**
     * Each registry builds its own check and value objects, so none of them are shared between
     * registries.
     */
    public PlayerRuleCheckRegistry() {
        // These entries use the no-argument StateRuleCheck constructor. The specialised
        // StateRuleCheck subclasses below add static getters for reading their generic data.
        ruleChecks.put(PlayerRuleCheckType.CAN_ATTACK, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_PUT_SIGNI_ON_FIELD, new RuleCheckCanPutSIGNIOnField());
        ruleChecks.put(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE, new RuleCheckCanPlaceSIGNIOnZone());
        ruleChecks.put(PlayerRuleCheckType.CAN_CARD_BE_MOVED, new RuleCheckCanCardBeMoved());
        ruleChecks.put(PlayerRuleCheckType.CAN_BE_DAMAGED, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_LC_BE_CRUSHED, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_GUARD, new StateRuleCheck());

        ruleChecks.put(PlayerRuleCheckType.CAN_DRAW, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_SPELL, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_ARTS, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_PIECE, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_ABILITY, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_LB, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_BET, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_ENCORE, new StateRuleCheck());
        // RuleCheckCanPayEner's getters read the cost string from generic slot 0 and the picked
        // cards from slot 1.
        ruleChecks.put(PlayerRuleCheckType.CAN_PAY_ENER, new RuleCheckCanPayEner());
        ruleChecks.put(PlayerRuleCheckType.CAN_LOSE_GAME, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_GAIN_COINS, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_SPEND_COINS, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_REFRESH, new StateRuleCheck());
        // Built with a function that yields BLOCK, the same one RuleCheckMustSkipPhase passes.
        // Most other StateRuleCheck entries here use the no-argument constructor instead.
        ruleChecks.put(PlayerRuleCheckType.MUST_SKIP_PHASE, new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        ruleChecks.put(PlayerRuleCheckType.MUST_PASS_TURN_PLAYER, new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.MUST_TRASH_LC_ON_REFRESH, new StateRuleCheck());
        // Guard candidates are SIGNI that carry the CAN_GUARD state flag and whose own card-level
        // CAN_GUARD check returns OK. That card check runs once per candidate, against each card's
        // own registry.
        ruleChecks.put(PlayerRuleCheckType.COST_TO_GUARD, new CostRuleCheck(new DiscardCost(0, 1, new TargetFilter(TargetFilter.TargetHint.GUARD).SIGNI()
            .withState(GameConst.CardStateFlag.CAN_GUARD)
            .custom(cardIndex -> cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_GUARD).check(cardIndex) == RuleCheck.RuleCheckState.OK))
            .forceAutoConfirm(true)));
        // These cost checks are built with no cost of their own. RuleCheckCanPlaceSIGNIOnZone
        // queries COST_TO_PLACE_SIGNI_ON_ZONE for each zone and treats a non-empty cost list as
        // making that zone placeable.
        ruleChecks.put(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE, new CostRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.COST_TO_DISABLE_LB, new CostRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.COST_TO_UP, new CostRuleCheck());
        // The two data-table checks are separate instances, so entries added to one never show up
        // in the other.
        ruleChecks.put(PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE, new DataTableRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY, new DataTableRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.PHASE_REPLACE_NEXT, new SequentialValueRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.ACTION_OVERRIDE, new ActionOverrideRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.BLOCK_OVERRIDE, new StateRuleCheck());
        ruleValues.put(PlayerRuleValueType.DRAW_PHASE_MAX, new ModifiableInteger(0));
        ruleValues.put(PlayerRuleValueType.DRAW_PHASE_MULTIPLIER, new ModifiableInteger(1));
        ruleValues.put(PlayerRuleValueType.MAX_HAND_SIZE, new ModifiableInteger(GameConst.GAME_HAND_MAX));
        ruleValues.put(PlayerRuleValueType.MAX_ALLOWED_SIGNI, new ModifiableInteger(GameConst.GAME_MAX_SIGNI_ON_FIELD));
        ruleValues.put(PlayerRuleValueType.MAX_ALLOWED_KEYS, new ModifiableInteger(1));
    }

    /**
     * Get a specific RuleCheck from this registry.
     *
     * @param <T> the desired type to be returned (must be a valid ruleCheck type)
     *
     * @param ruleCheckType the type of the rule check that should be returned
     *
     * @return the rule check object that matches the specified ruleCheckType
     */
    public <T extends PlayerRuleCheck<?>> T getRuleCheck(PlayerRuleCheckType ruleCheckType) {
        // Unchecked cast: T is not verified, so asking for the wrong subclass fails with
        // ClassCastException where the result is assigned. Returns null after dispose.
        return (T) ruleChecks.get(ruleCheckType);
    }

    /**
     * Returns the value of a specific rule value parameter.
     *
     * @param ruleValueType the type of the rule value parameter to be returned
     *
     * @return the ModifiableInteger object that matches the specified
     *         ruleValueType.
     */
    public ModifiableInteger getRuleValue(PlayerRuleValueType ruleValueType) {
        // Returns the stored ModifiableInteger itself, so a change made through it alters this
        // registry's value for every later reader.
        return ruleValues.get(ruleValueType);
    }

    @Override
    public void dispose() {
        // Checks are disposed before the map is cleared. The ModifiableInteger values are only
        // dropped, never disposed.
        ruleChecks.values().forEach(Disposable::dispose);
        ruleChecks.clear();
        ruleValues.clear();
    }
}
