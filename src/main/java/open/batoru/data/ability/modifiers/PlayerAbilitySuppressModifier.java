/*
 * Suppresses one player's matching abilities while the modifier is on: constant effects are muted
 * and other abilities are cancelled. Enable scans that player's abilities and suppresses and
 * records each one the handler accepts that is not already suppressed. Disable lifts suppression
 * only from the recorded abilities and then forgets them. shouldForceUpdate reports true when any
 * matching ability is still unsuppressed.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityFunctionalConditionalHandler;
import open.batoru.data.ability.ConstantEffect;

public class PlayerAbilitySuppressModifier extends ConstantModifier {

    private final Game.GamePlayerRole rolePlayer;
    private final AbilityFunctionalConditionalHandler handlerAbility;
    private final Set<Ability> suppressedAbilities = new HashSet<>();

    public PlayerAbilitySuppressModifier(Game.GamePlayerRole rolePlayer, AbilityFunctionalConditionalHandler handlerAbility) {
        this.rolePlayer = rolePlayer;
        this.handlerAbility = handlerAbility;
        // Priority is raised twice, one step above the other modifiers here that raise it once.
        this.increasePriority();
        this.increasePriority();
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // Uses the same test as enable, so abilities this modifier already muted or cancelled do
        // not trigger an update.
        return Game.getCurrentGame().getPlayerGameData(this.rolePlayer).getPlayerAbilities().stream().anyMatch(this::shouldSuppressAbility);
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        for (Ability ability : Game.getCurrentGame().getPlayerGameData(this.rolePlayer).getPlayerAbilities()) {
            if (!this.shouldSuppressAbility(ability))
                continue;

            this.suppressedAbilities.add(ability);
            if (ability instanceof ConstantEffect)
                ability.mute();
            else
                ability.cancel();
        }
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Only abilities this modifier suppressed are restored. Ones already muted or cancelled
        // elsewhere were skipped at enable and stay suppressed.
        for (Ability ability : this.suppressedAbilities) {
            if (ability instanceof ConstantEffect)
                ability.unmute();
            else
                ability.removeCancel();
        }
        this.suppressedAbilities.clear();
    }

    /**
     * The handler must accept the ability, and the ability must not already be suppressed in its
     * own way: muted for constant effects, cancelled for the rest.
     */
    private boolean shouldSuppressAbility(Ability ability) {
        return this.handlerAbility.handle(ability) &&
                ((ability instanceof ConstantEffect) ? !ability.isMuted() : !ability.isCancelled()); //ignore already suppressed effects so they remain suppressed while this modifier is on
    }

    @Override
    public void dispose() {
        // Dispose only forgets the records, so restoring the abilities requires internalDisable to
        // run first.
        this.suppressedAbilities.clear();
        super.dispose();
    }
}
