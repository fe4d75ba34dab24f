/*
 * A card definition whose data is set entirely in the constructor that CardLoader calls.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;

public class OBS_D1_004 extends Card
{
    /**
     * Public constant holding the code that CardLoader uses as this card's lookup key.
     */
    public final static String IMAGE_SET = "OBS-D1-004";

    public OBS_D1_004() {
        setImageSets(IMAGE_SET);
        setName("en", "Veyla, Alt Hope");
        setType(CardConst.CardType.LRIG);
        setColor(CardConst.CardColor.WHITE);
        setLRIGType(CardConst.CardLRIGType.NOVA);
        setLevel(3);
        setLimit(7);
        setCost("WW");
    }
}
