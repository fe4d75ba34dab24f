/*
 * Replaces a card's base power with a fixed number while the modifier is on, and takes that base
 * value back out when it goes off. On enable it also reports a power-changed event through the
 * game's effect processor, carrying the new power value and 0.0.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;

public class BasePowerModifier extends ConstantModifier{

    private final double basePower;
    /**
     * This is the handle returned by setBaseValue. internalDisable needs it to remove exactly this
     * base value, so enable must run before disable.
     */
    private ModifiableVariable.ModifiableValueReference<Double> valueReference;

    public BasePowerModifier(double basePower) {
        this.basePower = basePower;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getPower().setSourceAbility(getSourceAbility());
        valueReference = cardIndex.getIndexedInstance().getPower().setBaseValue(basePower);
        Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(),
                new EventPowerChanged(cardIndex, getSourceAbility(), cardIndex.getIndexedInstance().getPower().getValue(),0.0));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getPower().removeBaseValue(valueReference);
    }

    @Override
    public void dispose() {
        valueReference = null;
        super.dispose();
    }
}
