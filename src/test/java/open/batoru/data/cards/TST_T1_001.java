/*
 * Test ARTS card definition registered under the image set TST-T1-001.
 */
package open.batoru.data.cards;

public class TST_T1_001 extends TestArtsCard
{
    public TST_T1_001() {
        super("TST-T1-001");
    }
}
