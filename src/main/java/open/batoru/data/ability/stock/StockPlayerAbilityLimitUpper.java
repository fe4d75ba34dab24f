/*
 * Player token whose constant ability pairs the LRIG's limit with the fixed value 2.0 once that
 * LRIG is level 3 or higher. On init it disables itself if the player already has a player ability
 * sourced from this stock type, or if either LRIG assist zone holds a card. The enable and disable
 * hooks attach or detach one indicator under the LRIG, guarded by the gfx field.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ModifiableDouble;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.ModifiableValueModifier;
import open.batoru.game.PlayerField;
import open.batoru.game.gfx.GFXZoneUnderIndicator;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public final class StockPlayerAbilityLimitUpper extends StockPlayerAbilityToken
{

    // Indicator shown under the LRIG while the ability is enabled
    private GFXZoneUnderIndicator gfx;

    public StockPlayerAbilityLimitUpper()
    {
        super("WX24-D1-TK1", 1);
        // The first supplier picks which ModifiableDouble the modifier targets; the second always
        // gives 2.0.
        final ConstantAbility ability = new ConstantAbility(new ModifiableValueModifier<>(this::onConstEffModGetSample, () -> 2.0));
        ability.setOnAbilityInit(() -> {
            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(ability.getSourceAttachPlayerRole());
            // Either condition alone disables the ability: a player ability already sourced from
            // this class, or any card in the left or right assist zone.
            if (Game.getCurrentGame().getPlayerGameData(ability.getSourceAttachPlayerRole()).getPlayerAbilities().stream().anyMatch(playerAbility -> playerAbility.getSourceStockAbility() instanceof StockPlayerAbilityLimitUpper)
                    || !field.getLRIGAssistZoneLeft().getZoneCardList().isEmpty() || !field.getLRIGAssistZoneRight().getZoneCardList().isEmpty()) {
                ability.disable();
            }
        });
        ability.setOnAbilityEnabled(cardIndex -> {
            // If GFX not null, then ability is already enabled (in which case there is no need to proc again)
            if (gfx != null) {
                return;
            }
            // Bound to the LRIG location of the attached player, so it appears under that player's
            // LRIG.
            gfx = new GFXZoneUnderIndicator(ability.getSourceAttachPlayerRole(), GameConst.CardLocation.LRIG, "limit_up");
            gfx.attach();
        });
        ability.setOnAbilityDisabled(cardIndex -> {

            if (gfx == null) {
                return;
            }

            // Otherwise, remove the GFX so that it can be refreshed later

            gfx.detach();
            // Clearing the field lets the next enable build a fresh indicator instead of returning
            // early.
            gfx = null;
        });
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LIMIT_UPPER"));
    }

    /**
     * Reads the top card of the attached player's LRIG zone on each call. Example: a level 3 LRIG
     * returns its limit, so the modifier applies to it; a level 2 LRIG returns null.
     */
    private ModifiableDouble onConstEffModGetSample(final CardIndex cardIndex)
    {
        final Game.GamePlayerRole rolePlayer = getAbility().getSourceAttachPlayerRole();
        final CardIndex cardIndexLRIG = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getLRIGZone().getTopCard().getCardIndex();
        return cardIndexLRIG.getIndexedInstance().getLevel().getValue() >= 3 ?
                cardIndexLRIG.getIndexedInstance().getLimit() :
                null;
    }

    /**
     * Releases the GFX reference of this stock ability.
     */
    @Override
    public void dispose()
    {
        gfx = null;
        super.dispose();
    }

}
