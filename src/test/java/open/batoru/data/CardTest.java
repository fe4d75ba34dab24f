/*
 * Checks how a Card template and its IndexedInstance work together. An instance starts from the
 * template's values, and modifiers change only the instance. Each modifier is undone through the
 * reference that added it. resetStats puts the template values back but keeps some state flags,
 * and DONT_RESET_STATS holds the stats unless the reset is forced. A second test lifts equal
 * modifiers and base values and puts them back, and checks that each still counts on its own.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.core.gameplay.GameConst;

class CardTest
{
    @Test
    void instanceStartsFromItsTemplateAndModifiersAreUndone() {
        // Double-brace initialisation: an anonymous Card subclass whose initializer block calls
        // the setters.
        Card card = new Card() {{
            setName("en", "Sample SIGNI");
            setType(CardConst.CardType.SIGNI);
            setColor(CardConst.CardColor.RED);
            setLevel(2);
            setPower(5000);
            setCardFlags(CardConst.CardFlag.LIFEBURST);
        }};
        // An "en"-only card shows its name whatever the game language
        assertEquals("Sample SIGNI", card.getName());

        Card.IndexedInstance instance = card.newIndexedInstance(1);
        assertEquals(5000d, instance.getPower().getValue());
        assertEquals(2, instance.getLevel().getValue());
        assertEquals(List.of(CardConst.CardColor.RED), instance.getColor().getValue());
        assertEquals("Sample SIGNI", instance.getName().getValue());
        // The template's LIFEBURST card flag shows up on the instance as the HAS_LIFEBURST state.
        assertTrue(instance.isState(GameConst.CardStateFlag.HAS_LIFEBURST));

        // A modifier changes the instance only, and is undone by removing its value
        ModifiableVariable.ModifiableValueReference<Double> valuePower = instance.getPower().addValue(3000d);
        assertEquals(8000d, instance.getPower().getValue());
        // The template keeps 5000 while the instance shows 8000.
        assertEquals(5000d, card.getPower());
        instance.getPower().removeValue(valuePower);
        assertEquals(5000d, instance.getPower().getValue());

        // Leaving the zone resets everything to the template, keeping the retained state flags...
        instance.getPower().addValue(1000d);
        instance.getLevel().setBaseValue(4);
        instance.getColor().set(CardConst.CardColor.BLUE);
        // Two state flags are ORed into one value and added together.
        instance.getCardStateFlags().addValue(GameConst.CardStateFlag.DOWNED | GameConst.CardStateFlag.STOLEN);
        instance.resetStats();
        assertEquals(5000d, instance.getPower().getValue());
        assertEquals(2, instance.getLevel().getValue());
        assertEquals(List.of(CardConst.CardColor.RED), instance.getColor().getValue());
        assertFalse(instance.isState(GameConst.CardStateFlag.DOWNED));
        // DOWNED was cleared by the reset but STOLEN survives it.
        assertTrue(instance.isState(GameConst.CardStateFlag.STOLEN));
        assertTrue(instance.isState(GameConst.CardStateFlag.HAS_LIFEBURST));

        // ...except for a card that keeps its stats, unless the reset is forced
        instance.getCardStateFlags().addValue(GameConst.CardStateFlag.DONT_RESET_STATS);
        instance.getPower().addValue(1000d);
        instance.resetStats();
        // Trace: the template's 5000 plus the added 1000 gives 6000, which is kept because
        // DONT_RESET_STATS is set.
        assertEquals(6000d, instance.getPower().getValue());
        instance.resetStats(true);
        // The forced reset brings the template's 5000 back even though DONT_RESET_STATS is set.
        assertEquals(5000d, instance.getPower().getValue());
        assertFalse(instance.isState(GameConst.CardStateFlag.STOLEN | GameConst.CardStateFlag.DONT_RESET_STATS));
    }

    @Test
    void equalModifiersLiftedAndPutBackByTheirReferencesAllCountAgain() {
        Card.IndexedInstance instance = new Card() {{
            setType(CardConst.CardType.SIGNI);
            setPower(5000);
        }}.newIndexedInstance(1);
        ModifiableDouble power = instance.getPower();
        // Two equal +3000 values, each with its own reference.
        var added = List.of(power.addValue(3000d), power.addValue(3000d));
        // Two equal base values of 8000, each also with its own reference.
        var base = List.of(power.setBaseValue(8000d), power.setBaseValue(8000d));

        // Chrono records lift their effects and put the same references back (ActionGainPower, ActionSetBasePower)
        added.forEach(power::removeValue);
        base.forEach(power::removeBaseValue);
        added.forEach(power::addValue);
        base.forEach(power::setBaseValue);
        // Trace: base 8000 plus 3000 plus 3000 gives 14000; both additions count even though they
        // are equal and were put back through the same references.
        assertEquals(14000d, power.getValue());

        // Each base value stays until its own effect ends
        power.removeBaseValue(base.getFirst());
        // The second base value of 8000 is still set, so the total stays 14000.
        assertEquals(14000d, power.getValue());
    }
}
