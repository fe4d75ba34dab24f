/*
 * Defines a token card whose image set and two card text keys are passed to the Token base.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_SIGNIBarrier extends Token
{
    public final static String IMAGE_SET = "WXDi-P12-TK01A";

    public Token_SIGNIBarrier() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_SIGNI_BARRIER", "CARD_TEXT_STOCK_ABILITY_SIGNI_BARRIER");
    }
}
