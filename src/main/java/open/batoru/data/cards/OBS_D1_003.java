/*
 * A card definition; CardLoader calls the public no-arg constructor once and keeps the object it
 * builds.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;

public class OBS_D1_003 extends Card
{
    public final static String IMAGE_SET = "OBS-D1-003";

    public OBS_D1_003() {
        setImageSets(IMAGE_SET);
        setName("en", "Veyla, Bright Vow");
        setType(CardConst.CardType.LRIG);
        setColor(CardConst.CardColor.WHITE);
        setLRIGType(CardConst.CardLRIGType.NOVA);
        setLevel(2);
        setLimit(5);
        // Unlike the other values here, the cost is passed as a string.
        setCost("W");
    }
}
