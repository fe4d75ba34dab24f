/*
 * A card built from language keys. Its name is wrapped in bracket strings, its description is
 * translated, both are stored under the configured game language, and its type is set to TOKEN.
 */
package open.batoru.data;

import open.batoru.Settings;
import open.batoru.parsers.LanguageParser;

public class Token extends Card {

    public final String IMAGE_SET;


    public Token(String imageSet, String name, String description) {
        IMAGE_SET = imageSet;

        setImageSets(imageSet);
        setName(Settings.INSTANCE.getGameLanguage(),
                LanguageParser.getString("CARD_INFO_BRACKET_1L") + LanguageParser.getString(name) + LanguageParser.getString("CARD_INFO_BRACKET_1R"));
        setDescription(Settings.INSTANCE.getGameLanguage(), LanguageParser.getString(description));

        setType(CardConst.CardType.TOKEN);
    }

}
