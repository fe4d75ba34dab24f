/*
 * Player token acting as a one-use barrier against damage whose source is an LRIG. Its constant
 * ability installs a global override on DAMAGE events for its own player. When the condition
 * matches, the handler removes the player ability, so the barrier is spent after one override.
 * Enabling and disabling the ability add and remove a life cloth indicator keyed LRIGBarrier.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.PlayerRuleCheckModifier;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public final class StockPlayerAbilityLRIGBarrier extends StockPlayerAbilityToken
{

    // Color for LRIG barrier bar segment indicator (dark cyan).
    private static final int[] BARRIER_INDICATOR_COLOR = {0, 128, 128};

    /**
     * The indicator key passed to addIndicator and removeIndicator must be the same string, or
     * disabling would leave the segment on screen.
     */
    public StockPlayerAbilityLRIGBarrier()
    {
        // Token image set code and owner hint flags go to the token base.
        super("WXDi-P12-TK02A", 1);
        // The lambda ignores its data and returns a fresh override each time, bound to this
        // instance's condition and handler methods.
        final ConstantAbility ability = new ConstantAbility(
                new PlayerRuleCheckModifier<>(PlayerRuleCheckRegistry.PlayerRuleCheckType.ACTION_OVERRIDE, TargetFilter.HINT_OWNER_OWN,
                        data -> new OverrideAction(GameConst.GameEventId.DAMAGE, OverrideAction.OverrideScope.GLOBAL, 0, this::onConstEffModOverrideCond, this::onConstEffModOverrideHandler)
                ));
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LRIG_BARRIER"));

        // Attach barrier bar segment indicator when the ability is enabled

        ability.setOnAbilityEnabled(cardIndex -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole())
                .getLifeClothZone().getZoneBarrierIndicators().addIndicator("LRIGBarrier", BARRIER_INDICATOR_COLOR, "indicator", "LRIG", false));

        // Detach the indicator when this ability is disabled

        ability.setOnAbilityDisabled(cardIndex -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole())
                .getLifeClothZone().getZoneBarrierIndicators().removeIndicator("LRIGBarrier"));
    }

    /**
     * True for any damage event whose source card type is LRIG; damage from SIGNI or other card
     * types is not overridden by this barrier.
     */
    private boolean onConstEffModOverrideCond(final CardIndex cardIndex, final GameEvent event, final Ability sourceAbilityRC)
    {
        return CardConst.CardType.isLRIG(event.getSource().getCardReference().getType());
    }

    /**
     * The removal alone is what limits the barrier to a single use.
     */
    private void onConstEffModOverrideHandler(final OverrideActionList list, final Ability sourceAbilityRC)
    {
        // If the token was used, deregister the player ability from the ability holder
        CardAbilities.removePlayerAbility(getAbility());
    }

}
