/*
 * Adds a rule-check handler to the rule checks of the card's owner, the opponent, or both, as
 * chosen by owner hint flags. Enable registers the handler together with the source ability on the
 * check of the given type for each selected player. Disable repeats the same flag tests and
 * removes the handler from those checks. The checks are looked up through the current game's rules
 * each time.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class PlayerRuleCheckModifier<T, V extends PlayerRuleCheckData> extends ConstantModifier {

    private final PlayerRuleCheckRegistry.PlayerRuleCheckType ruleCheckType;
    /**
     * The flags are tested bitwise against HINT_OWNER_OWN and HINT_OWNER_OP. If both are set, the
     * same handler object is added to both players' checks.
     */
    private final int hintFlagsOwner;
    private RuleCheck.RuleCheckHandler<T, V> modHandler;

    public PlayerRuleCheckModifier(PlayerRuleCheckRegistry.PlayerRuleCheckType ruleCheckType, int hintFlagsOwner, RuleCheck.RuleCheckHandler<T, V> modHandler) {
        this.ruleCheckType = ruleCheckType;
        this.hintFlagsOwner = hintFlagsOwner;
        this.modHandler = modHandler;
        this.increasePriority();
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OWN) != 0) //affects the owner player
            this.getRuleCheckByRole(cardIndex.getCurrentOwnerSafe()).addRuleCheck(this.modHandler, this.getSourceAbility());
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OP) != 0) //affects the opponent player
            this.getRuleCheckByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).addRuleCheck(this.modHandler, this.getSourceAbility());
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Disable repeats the flag tests, so it removes only where enable added. The owner is read
        // again and must not have changed since enable.
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OWN) != 0)
            this.getRuleCheckByRole(cardIndex.getCurrentOwnerSafe()).removeRuleCheck(this.modHandler);
        if ((this.hintFlagsOwner & TargetFilter.HINT_OWNER_OP) != 0)
            this.getRuleCheckByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getCurrentOwnerSafe())).removeRuleCheck(this.modHandler);
    }

    private RuleCheck<T, V> getRuleCheckByRole(Game.GamePlayerRole rolePlayer) {
        // The raw cast lets the registry's check be treated as RuleCheck<T, V>. The caller's type
        // arguments must match what the registry holds for ruleCheckType.
        return (RuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(this.ruleCheckType);
    }

    @Override
    public void dispose() {
        // The handler reference is dropped here, so disable must run before dispose.
        this.modHandler = null;
        super.dispose();
    }
}
