/*
 * Defines a token card by giving the Token constructor its image set and two card text keys.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_MikomikoBodyguard extends Token
{
    public final static String IMAGE_SET = "WXDi-P12-TK01B";

    public Token_MikomikoBodyguard() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_MIKOMIKO_BODYGUARD", "CARD_TEXT_STOCK_ABILITY_MIKOMIKO_BODYGUARD");
    }
}
