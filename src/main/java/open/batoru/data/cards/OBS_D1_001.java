/*
 * A card definition whose data is all set in the public no-arg constructor, which CardLoader calls
 * once at load.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;

public class OBS_D1_001 extends Card
{
    public final static String IMAGE_SET = "OBS-D1-001";

    public OBS_D1_001() {
        // Needed: CardLoader ignores a card whose image sets are empty.
        setImageSets(IMAGE_SET);
        setName("en", "Veyla, Nova Seed");
        setType(CardConst.CardType.LRIG);
        setColor(CardConst.CardColor.WHITE);
        setLRIGType(CardConst.CardLRIGType.NOVA);
        setLevel(0);
        setLimit(0);
    }
}
