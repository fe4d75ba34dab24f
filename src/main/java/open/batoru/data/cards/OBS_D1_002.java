/*
 * A card definition that CardLoader creates once; all its fields are filled in by this
 * constructor.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;

public class OBS_D1_002 extends Card
{
    public final static String IMAGE_SET = "OBS-D1-002";

    public OBS_D1_002() {
        // CardLoader maps this image set code to the one object it creates.
        setImageSets(IMAGE_SET);
        setName("en", "Veyla, Lantern Step");
        setType(CardConst.CardType.LRIG);
        setColor(CardConst.CardColor.WHITE);
        setLRIGType(CardConst.CardLRIGType.NOVA);
        setLevel(1);
        setLimit(2);
    }
}
