/*
 * Test ARTS card definition registered under the image set TST-T1-002.
 */
package open.batoru.data.cards;

public class TST_T1_002 extends TestArtsCard
{
    public TST_T1_002() {
        super("TST-T1-002");
    }
}
