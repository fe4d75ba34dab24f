/*
 * Player token ability that reacts when an opposing LRIG attacks. It reveals one card for its
 * owner and one for the opponent, and if both or neither carry a Life Burst, the attacker's next
 * attack is disabled and the ability removes itself. On init, a spinner effect is attached above
 * the top card of the owner's main deck.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationSpinnerRotateCustom;
import open.batoru.game.gfx.GFX;
import open.batoru.game.gfx.GFXZoneSpinner;
import open.batoru.game.gfx.GFXZoneTopCardDecorator;
import open.batoru.parsers.LanguageParser;

public final class StockPlayerAbilityHolograph extends StockPlayerAbilityToken
{

    public StockPlayerAbilityHolograph()
    {
        super("WX26-P1-TK01B", 1);
        final AutoAbility ability = new AutoAbility(GameConst.GameEventId.ATTACK, this::onAutoEff);
        ability.setCondition(this::onAutoEffCond);
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_HOLOGRAPH"));

        // On ability init, attach a spinner GFX above the top card of the main deck

        ability.setOnAbilityInit(() -> {

            // Three flat spinner objects, all built from the same texture path, make up the
            // spinner.
            final Group3D[] spinNodes = new Group3D[3];
            for (int i = 0; i < spinNodes.length; i++) {
                spinNodes[i] = new GFXZoneSpinner.GFXFlatSpinnerObject("magic_box/aya", true);
            }
            final GFXZoneSpinner gfx = new GFXZoneSpinner(getAbility().getAbilityOwner(), GameConst.CardLocation.DECK_MAIN, new AnimationSpinnerRotateCustom(6000, 170, -20), spinNodes);
            // The decorator callback gets a card index and sets the spinner's Z to 20 units below
            // that card's Z translation before returning it, so the spinner is placed relative to
            // the card the decorator supplies.
            GFX.attachToAbility(ability, new GFXZoneTopCardDecorator(getAbility().getAbilityOwner(), GameConst.CardLocation.DECK_MAIN, cardIndex -> {
                gfx.setTransZ(cardIndex.getSourceCard3D().getTransZ() - 20.0);
                return gfx;
            }));

        });
    }

    /**
     * OK only when the attacking card's current owner differs from this ability's owner and its
     * type is LRIG; the owner's own attacks and non-LRIG attackers yield BAD.
     */
    private AbilityCondition.ConditionState onAutoEffCond(final CardIndex caller)
    {
        return caller.getCurrentOwnerSafe() != getAbility().getAbilityOwner()
                && CardConst.CardType.isLRIG(caller.getCardReference().getType()) ?
                AbilityCondition.ConditionState.OK :
                AbilityCondition.ConditionState.BAD;
    }

    private void onAutoEff(final CardIndex caller)
    {
        // The owner's LRIG instance performs both reveals, the attack disable and both returns to
        // the deck.
        final Card.IndexedInstance sourceInstance = CardAbilities.getLRIG(getAbility().getAbilityOwner()).getIndexedInstance();

        final CardIndex cardIndex = sourceInstance.reveal();
        final CardIndex cardIndexOP = sourceInstance.reveal(Game.GamePlayerRole.getOpponentRole(getAbility().getAbilityOwner()));

        // Check and see if the two cards are both or neither Life Burst. If so, disable the attacker's next attack and remove this ability.

        if (cardIndex != null && cardIndexOP != null) {

            // Example: one Life Burst and one without gives true against false, so the attack goes
            // on and the ability stays; two Life Bursts, or none, stop the attack.
            if (cardIndex.getIndexedInstance().findLifeBurstAbility().isPresent() == cardIndexOP.getIndexedInstance().findLifeBurstAbility().isPresent()) {
                sourceInstance.disableNextAttack(caller);
                CardAbilities.removePlayerAbility(getAbility());
            }

        }

        // Both revealed cards are put back on top on every path, after the check, so the reveal
        // never changes deck order.
        sourceInstance.returnToDeck(cardIndex, Deck.DeckPosition.TOP);
        sourceInstance.returnToDeck(cardIndexOP, Deck.DeckPosition.TOP);

    }

}
