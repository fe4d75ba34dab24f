/*
 * Defines a token card that passes its image set and two text keys to the Token base.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_LimitUpper extends Token
{
    public final static String IMAGE_SET = "WX24-D1-TK1";

    public Token_LimitUpper() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_LIMIT_UPPER", "CARD_TEXT_STOCK_ABILITY_LIMIT_UPPER");
    }
}
