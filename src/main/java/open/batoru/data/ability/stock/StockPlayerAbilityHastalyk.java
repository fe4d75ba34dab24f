/*
 * Player token ability that, at the start of the opponent's pre-attack phase, asks its holder to
 * pay a discard cost plus one colorless ener cost. If the given field zone is occupied and that
 * payment fails, the top card of the zone is banished instead. The zone is bound at construction
 * and released in dispose.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Cost;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.DiscardCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZone;
import open.batoru.parsers.LanguageParser;

public final class StockPlayerAbilityHastalyk extends StockPlayerAbilityToken
{

    /**
     * Role of the player who must pay; the turn check measures the opponent against this role.
     */
    private final Game.GamePlayerRole rolePlayerZone;

    private FieldZone fieldZone;

    public StockPlayerAbilityHastalyk(final Game.GamePlayerRole rolePlayerZone, final FieldZone fieldZone)
    {
        super("WXDi-P05-TK01A", 2);
        this.rolePlayerZone = rolePlayerZone;
        this.fieldZone = fieldZone;
        final AutoAbility ability = new AutoAbility(GameConst.GameEventId.PHASE_START, this::onAutoEff);
        ability.setCondition(this::onAutoEffCond);
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_HASTALYK"));
    }

    /**
     * OK only when the opponent of the paying role is the turn player and the phase is ATTACK_PRE;
     * any other turn or phase yields BAD.
     */
    private AbilityCondition.ConditionState onAutoEffCond()
    {
        return CardAbilities.getTurnPlayer() == Game.GamePlayerRole.getOpponentRole(rolePlayerZone)
                && CardAbilities.getCurrentPhase() == GameConst.GamePhase.ATTACK_PRE ?
                AbilityCondition.ConditionState.OK :
                AbilityCondition.ConditionState.BAD;
    }

    private void onAutoEff(final CardIndex cardIndex)
    {
        final CardIndex cardIndexSource = getAbility().getSourceCardIndex();

        // Pay the discard and ener cost if possible; otherwise banish the card in the field zone
        if (FieldZone.isOccupied(fieldZone) && !cardIndexSource.getIndexedInstance().pay(rolePlayerZone, new DiscardCost(0, 1), new EnerCost(Cost.colorless(1)))) {
            // Reached only when the zone is occupied and payment failed; with an empty zone,
            // short-circuit evaluation skips pay entirely, so nothing is charged or banished.
            cardIndexSource.getIndexedInstance().banish(fieldZone.getTopCard().getCardIndex());
        }
    }

    @Override
    public void dispose()
    {
        fieldZone = null;
        super.dispose();
    }

}
