/*
 * Test ARTS card definition registered under the image set TST-T1-006.
 */
package open.batoru.data.cards;

public class TST_T1_006 extends TestArtsCard
{
    public TST_T1_006() {
        super("TST-T1-006");
    }
}
