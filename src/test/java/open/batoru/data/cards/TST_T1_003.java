/*
 * Test ARTS card definition registered under the image set TST-T1-003.
 */
package open.batoru.data.cards;

public class TST_T1_003 extends TestArtsCard
{
    public TST_T1_003() {
        super("TST-T1-003");
    }
}
