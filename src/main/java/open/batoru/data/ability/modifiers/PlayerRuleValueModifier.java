/*
 * Adds an integer amount to a player rule value for the card's owner, the opponent, or both, as
 * chosen by owner hint flags. Enable adds the amount to each selected player's rule value from the
 * current game rules and keeps the returned references. Disable removes by reference for both
 * players.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;

public class PlayerRuleValueModifier extends ConstantModifier {

    private final PlayerRuleCheckRegistry.PlayerRuleValueType ruleValueType;
    private final int hintFlagsOwner;
    /**
     * The amount passed to addValue on each selected player's rule value. Each player keeps its
     * own entry reference.
     */
    private final int addValue;
    private ModifiableVariable.ModifiableValueReference<Integer> valueReferenceOwn;
    private ModifiableVariable.ModifiableValueReference<Integer> valueReferenceOP;

    public PlayerRuleValueModifier(PlayerRuleCheckRegistry.PlayerRuleValueType ruleValueType, int hintFlagsOwner, int addValue) {
        this.ruleValueType = ruleValueType;
        this.hintFlagsOwner = hintFlagsOwner;
        this.addValue = addValue;
        this.increasePriority();
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The flags are tested bitwise, so a value with both the OWN and OP bits set changes both
        // players.
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OWN) != 0) //affects the owner player
            this.valueReferenceOwn = this.getRuleValueByRole(cardIndex.getCurrentOwnerSafe()).addValue(this.addValue);
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OP) != 0) //affects the opponent player
            this.valueReferenceOP = this.getRuleValueByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).addValue(this.addValue);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Disable skips the flag tests and passes the stored references, one of which is null when
        // only one player was chosen. The owner is read again and must match the owner at enable.
        this.getRuleValueByRole(cardIndex.getCurrentOwnerSafe()).removeValue(this.valueReferenceOwn);
        this.getRuleValueByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).removeValue(this.valueReferenceOP);
    }

    private ModifiableInteger getRuleValueByRole(Game.GamePlayerRole rolePlayer) {
        // Each call fetches the rule value fresh from the current game's rules for that player
        // role.
        return Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleValue(this.ruleValueType);
    }
}
