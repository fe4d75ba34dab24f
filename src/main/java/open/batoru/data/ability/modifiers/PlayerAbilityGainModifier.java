/*
 * Gives a player an ability while the modifier is on and shows it on a field zone's
 * attached-abilities indicator. Enable takes an ability from the sample handler, links it to the
 * source ability, card and player role, flags it to ignore location, initializes it and adds it to
 * the player's abilities. A constant ability is then updated, and any other ability gets its
 * enabled handler called. Disable removes the ability from the player and the indicator. Game data
 * changes happen directly, while indicator changes go through FX.run.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game.FieldStackZone;
import open.batoru.ui.FX;
import open.batoru.ui.UI;

@Deprecated
public class PlayerAbilityGainModifier extends ConstantModifier {

    private final Game.GamePlayerRole rolePlayer;
    private FieldStackZone fieldZone;
    private SampleAbilityHandler handlerSample;
    private Ability ability;

    public PlayerAbilityGainModifier(Game.GamePlayerRole rolePlayer, FieldStackZone fieldZone, SampleAbilityHandler handlerSample) {
        this.rolePlayer = rolePlayer;
        // When no zone is given, the LRIG zone of the opponent's player field, relative to
        // rolePlayer, is taken from the UI at construction.
        this.fieldZone = (fieldZone != null) ? fieldZone : UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer)).getLRIGZone();
        this.handlerSample = handlerSample;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The sample handler is asked again at each enable, and its result is kept in this.ability
        // until disable.
        this.ability = this.handlerSample.getAbility();
        this.ability.setSourceCardId(this.getSourceAbility().getSourceCardId());
        this.ability.setSourceAttachAbility(this.getSourceAbility());
        this.ability.setSourceAttachPlayerRole(this.rolePlayer);
        // The source links and the IGNORE_LOCATION flag are all set before onAbilityInit and
        // before the ability is registered with the player.
        this.ability.getFlags().addValue(Ability.AbilityFlag.IGNORE_LOCATION);
        this.ability.onAbilityInit();
        Game.getCurrentGame().getPlayerGameData(this.rolePlayer).addPlayerAbility(this.ability);

        if (this.ability instanceof ConstantAbility)
            ((ConstantAbility)this.ability).update();
        else
            this.ability.callOnAbilityEnabledHandler(cardIndex);

        // The lambda captures these locals rather than reading fields that disable and dispose set
        // to null.
        final FieldStackZone zone = this.fieldZone;
        final Ability addedAbility = this.ability;
        if (zone != null)
            FX.run(() -> {
                // The indicator is installed against the opponent's player field each time, before
                // the ability is added to it.
                zone.installZoneAttachedAbilitiesIndicator(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(this.rolePlayer)));
                zone.getZoneAttachedAbilitiesIndicator().addAbility(addedAbility);
            });
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        CardAbilities.removePlayerAbility(this.ability);
        final FieldStackZone zone = this.fieldZone;
        final Ability removedAbility = this.ability;
        if (zone != null)
            FX.run(() -> {
                // Checks for an installed indicator because disable can run for a zone that never
                // got one.
                if (zone.getZoneAttachedAbilitiesIndicator() != null)
                    zone.getZoneAttachedAbilitiesIndicator().removeAbility(removedAbility);
            });
        this.ability = null;
    }

    @Override
    public void dispose() {
        this.fieldZone = null;
        this.handlerSample = null;
        this.ability = null;
        super.dispose();
    }

    @FunctionalInterface
    public interface SampleAbilityHandler {
        Ability getAbility();
    }
}
