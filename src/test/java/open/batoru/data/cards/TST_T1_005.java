/*
 * Test ARTS card definition registered under the image set TST-T1-005.
 */
package open.batoru.data.cards;

public class TST_T1_005 extends TestArtsCard
{
    public TST_T1_005() {
        super("TST-T1-005");
    }
}
