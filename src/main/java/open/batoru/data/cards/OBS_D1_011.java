/*
 * A SIGNI card definition, with no card flags, filled in by the constructor that CardLoader calls
 * once.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataSIGNIClass;

public class OBS_D1_011 extends Card
{
    public final static String IMAGE_SET = "OBS-D1-011";

    public OBS_D1_011() {
        // getCardByImageSet returns this object for this code, and null until CardLoader has
        // loaded.
        setImageSets(IMAGE_SET);
        setName("en", "Skyloom Marra");
        setType(CardConst.CardType.SIGNI);
        setColor(CardConst.CardColor.WHITE);
        setSIGNIClass(new CardDataSIGNIClass.CardSIGNIClassValue(CardConst.CardSIGNIClassGeneration.SPIRIT, CardConst.CardSIGNIClass.ANGEL));
        setLevel(2);
        setPower(8000);
    }
}
