/*
 * Defines a token card by passing its image set and two card text keys to the Token base.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_Hastalyk extends Token
{
    public final static String IMAGE_SET = "WXDi-P05-TK01A";

    public Token_Hastalyk() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_HASTALYK", "CARD_TEXT_STOCK_ABILITY_HASTALYK");
    }
}
