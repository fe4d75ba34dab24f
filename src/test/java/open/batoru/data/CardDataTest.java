/*
 * Checks how CardDataLRIGType matches other LRIG type sets and single types, and how
 * CardDataSIGNIClass matches classes, both across generations and with the generation taken into
 * account.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardSIGNIClassGeneration;
import open.batoru.data.CardDataSIGNIClass.CardSIGNIClassValue;

class CardDataTest
{
    @Test
    void lrigLimitsMatchTheLRIGTypes() {
        CardDataLRIGType lrig = new CardDataLRIGType();
        // The deck's LRIG types: NOVA and TAMA.
        lrig.set(CardLRIGType.NOVA, CardLRIGType.TAMA);
        CardDataLRIGType limited = new CardDataLRIGType();
        limited.set(CardLRIGType.TAMA);
        CardDataLRIGType otherLimit = new CardDataLRIGType();
        otherLimit.set(CardLRIGType.AKINO);
        CardDataLRIGType noLimit = new CardDataLRIGType();

        // TAMA is among them; AKINO is not.
        assertTrue(limited.matches(lrig));
        assertFalse(otherLimit.matches(lrig));
        // A card without LRIG limit can be used with any LRIG, but it has no LRIG type to search for
        assertTrue(noLimit.matches(lrig));
        assertFalse(noLimit.matches(CardLRIGType.NO_LRIG_LIMIT));
    }

    @Test
    void signiClassesMatchAcrossGenerationsUnlessExact() {
        CardDataSIGNIClass spiritAngel = new CardDataSIGNIClass();
        spiritAngel.set(new CardSIGNIClassValue(CardSIGNIClassGeneration.SPIRIT, CardSIGNIClass.ANGEL));
        CardDataSIGNIClass performerAngel = new CardDataSIGNIClass();
        performerAngel.set(new CardSIGNIClassValue(CardSIGNIClassGeneration.PERFORMER, CardSIGNIClass.ANGEL),
                           new CardSIGNIClassValue(CardSIGNIClassGeneration.PERFORMER, CardSIGNIClass.ARM));

        // Matching any one of the listed classes is enough: ANGEL is there.
        assertTrue(spiritAngel.matches(CardSIGNIClass.ARM, CardSIGNIClass.ANGEL));
        // SPIRIT ANGEL and PERFORMER ANGEL share the class, and matches leaves the generation out.
        assertTrue(spiritAngel.matches(performerAngel));
        // matchesExact takes the generation into account, so SPIRIT ANGEL is not PERFORMER ANGEL.
        assertFalse(spiritAngel.matchesExact(CardSIGNIClassGeneration.PERFORMER, CardSIGNIClass.ANGEL));
        // ARM alone is not a class this card has.
        assertFalse(spiritAngel.matches(CardSIGNIClass.ARM));
    }
}
