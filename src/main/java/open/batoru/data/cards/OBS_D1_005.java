/*
 * A SIGNI card definition; CardLoader creates it once through this constructor and maps its one
 * image set to that object.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataSIGNIClass;

public class OBS_D1_005 extends Card
{
    public final static String IMAGE_SET = "OBS-D1-005";

    public OBS_D1_005() {
        setImageSets(IMAGE_SET);
        setName("en", "Bellward Pim");
        setType(CardConst.CardType.SIGNI);
        setColor(CardConst.CardColor.WHITE);
        // The class value pairs a generation with a class, both taken from CardConst.
        setSIGNIClass(new CardDataSIGNIClass.CardSIGNIClassValue(CardConst.CardSIGNIClassGeneration.SPIRIT, CardConst.CardSIGNIClass.ANGEL));
        setLevel(1);
        setPower(1000);
        setCardFlags(CardConst.CardFlag.GUARD);
    }
}
