package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst;

/**
 * Test card definitions: plain white ARTS of the sample LRIG type, to fill an LRIG deck.
 * Abstract, so CardLoader leaves this class itself out.
 */
public abstract class TestArtsCard extends Card
{
    protected TestArtsCard(String... imageSets) {
        setImageSets(imageSets);
        // Only the first image set names the card, and calling with no image set throws here.
        setName("en", "Test Arts " + imageSets[0]);
        setType(CardConst.CardType.ARTS);
        setColor(CardConst.CardColor.WHITE);
        setLRIGType(CardConst.CardLRIGType.NOVA);
        setCost("W");
    }
}
