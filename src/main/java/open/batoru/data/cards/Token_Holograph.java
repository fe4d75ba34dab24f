/*
 * Defines a token card whose image set and two text keys go straight to the Token constructor.
 */
package open.batoru.data.cards;

import open.batoru.data.Token;

public class Token_Holograph extends Token
{
    public final static String IMAGE_SET = "WX26-P1-TK01B";

    public Token_Holograph() {
        super(IMAGE_SET, "CARD_TEXT_TOKEN_HOLOGRAPH", "CARD_TEXT_STOCK_ABILITY_HOLOGRAPH");
    }
}
