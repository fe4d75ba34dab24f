package open.batoru.data.cards;

import open.batoru.data.CardDataImageSet;

/**
 * Test card with several prints: an alternative art, an alias of the primary art and a craft version.
 */
public class TST_T1_001 extends TestArtsCard
{
    public TST_T1_001() {
        super("TST-T1-001", "TST-T1-001P", "TST-T1-001D", "TST-T1-001C");
        getImageSets().setMaskType("TST-T1-001D", CardDataImageSet.MaskType.DUPLICATE);
        getImageSets().setMaskType("TST-T1-001C", CardDataImageSet.MaskType.CRAFT);
    }
}
