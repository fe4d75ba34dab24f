/*
 * Defines a token card by handing its image set and two card text keys to Token.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_LRIGBarrier extends Token
{
    public final static String IMAGE_SET = "WXDi-P12-TK02A";

    public Token_LRIGBarrier() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_LRIG_BARRIER", "CARD_TEXT_STOCK_ABILITY_LRIG_BARRIER");
    }
}
