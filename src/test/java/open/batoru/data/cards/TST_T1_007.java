/*
 * Test ARTS card definition registered under the image set TST-T1-007.
 */
package open.batoru.data.cards;

public class TST_T1_007 extends TestArtsCard
{
    public TST_T1_007() {
        super("TST-T1-007");
    }
}
