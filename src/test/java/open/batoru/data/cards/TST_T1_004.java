/*
 * Test ARTS card definition registered under the image set TST-T1-004.
 */
package open.batoru.data.cards;

public class TST_T1_004 extends TestArtsCard
{
    public TST_T1_004() {
        super("TST-T1-004");
    }
}
