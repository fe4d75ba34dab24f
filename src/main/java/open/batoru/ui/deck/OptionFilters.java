/*
 * Builds the option lists that fill the deck catalog's filter controls and turns a selected option
 * string back into the value the filter uses. Each list starts with the localized "Any" entry, and
 * the parse methods test for it by its first character. The "Up to two", "Disabled" and "Token"
 * restriction options map to a RestrictType, while "Simultaneous" and "Unreleased" map to a
 * SpecialRestrictType through a separate method. Number fields are kept to digits by the
 * formatter, so the number parser only has to deal with empty text and overflow.
 */
package open.batoru.ui.deck;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextFormatter;

import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.parsers.CardSetsParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.RestrictedCardsParser.SpecialRestrictType;

public class OptionFilters {

    /**
     * Accepts a change only when its inserted text is all digits, and rejects it otherwise by
     * returning null. Deletions pass because their text is empty and "[0-9]*" matches the empty
     * string, so a field can still be cleared.
     */
    public static TextFormatter<UnaryOperator<TextFormatter.Change>> formatterNumerical() {
        return new TextFormatter<>((TextFormatter.Change change) -> change.getText().matches("[0-9]*") ? change : null);
    }

    public static ObservableList<String> getTypeList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (CardType cardType : CardType.values()) {
            // Tokens are left out of the type filter.
            if (cardType != CardType.TOKEN) {
                options.add(cardType.label);
            }
        }
        return options;
    }

    public static ObservableList<String> getColorList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (CardColor cardColor : CardColor.values()) {
            options.add(cardColor.label);
        }
        return options;
    }

    public static ObservableList<String> getLRIGTypeList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (CardLRIGType cardLRIGType : CardLRIGType.values()) {
            options.add(cardLRIGType.label);
        }
        // Puts "Any" and "No limit" first, White Room last, and sorts everything else with the
        // language collator. Any or No limit returns -1 whenever it is s1, and White Room returns
        // 1 as s1 or -1 as s2, whatever the other value is.
        FXCollections.sort(options, (String s1, String s2) -> {
            if (s1.equals(LanguageParser.getString("CATALOG_FILTER_ANY"))
                    || s1.equals(LanguageParser.getString("CARD_LRIG_TYPE_NO_LIMIT"))) {
                return -1;
            } else if (s1.equals(LanguageParser.getString("CARD_LRIG_TYPE_WHITE_ROOM"))) {
                return 1;
            } else if (s2.equals(LanguageParser.getString("CARD_LRIG_TYPE_WHITE_ROOM"))) {
                return -1;
            } else {
                return LanguageParser.getCollator().compare(s1, s2); //sort the rest alphabetically
            }
        });
        return options;
    }

    public static ObservableList<String> getSIGNIClassList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (CardSIGNIClass cardSIGNIClass : CardSIGNIClass.values()) {
            options.add(cardSIGNIClass.label);
        }
        // Keeps "Any" on top and orders the class labels with the locale's collator rather than by
        // enum order.
        FXCollections.sort(options, (String s1, String s2) -> {
            if (s1.equals(LanguageParser.getString("CATALOG_FILTER_ANY"))) {
                return -1;
            } else {
                return LanguageParser.getCollator().compare(s1, s2);
            }
        });
        return options;
    }
    
    public static ObservableList<String> getSetsList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        // Set entries come after "Any" in whatever order the set parser returns them.
        options.addAll(CardSetsParser.getSetsAsOptionArray());
        return options;
    }

    public static ObservableList<String> getRestrictList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        // These option strings are compared again in parseRestrictOptionFilter and
        // parseSpecialRestrictOptionFilter, so a change here must be matched there.
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UP_TO_TWO"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_DISABLED"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED"));
        options.add(LanguageParser.getString("CATALOG_FILTER_RESTRICT_TOKEN"));
        return options;
    }
    
    public static ObservableList<String> getFormatList() {
        ObservableList<String> options = FXCollections.observableArrayList();
        options.add(LanguageParser.getString("CATALOG_FILTER_ANY"));
        for (PlayFormat format: CardConst.PlayFormat.values()) {
            options.add(format.label);
        }
        return options;
    }

    /**
     * Returns -1 for an empty field and the parsed number otherwise, for example "12" gives 12.
     * Text that passes the digit formatter but cannot fit in an int, such as "99999999999", throws
     * and gives Integer.MAX_VALUE.
     */
    public static int parseNumberOptionFilter(String value) {
        if (value.isEmpty()) return -1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public static String parseSetOptionFilter(String value) {
        // Only the first character is compared with the localized "Any" label, so any value that
        // starts with the same character takes the empty-prefix branch. The value must not be
        // empty, or charAt(0) throws.
        if (value.charAt(0) != LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0)) {
            return CardSetsParser.getSetPrefix(value);
        } else {
            return "";
        }
    }

    public static RestrictedCardsParser.RestrictType parseRestrictOptionFilter(String value) {
        if (value.charAt(0) != LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0)) {
            // Simultaneous and Unreleased are handled by parseSpecialRestrictOptionFilter, so here
            // they map to NONE.
            if (!value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"))
                    && !value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED"))) {
                // The scan starts at index 1 and keeps the last constant whose label equals the
                // value. If no label matches, the result falls back to the first constant,
                // values()[0].
                int arrayId = 0;
                for (int i = 1; i < RestrictedCardsParser.RestrictType.values().length; i++) {
                    if (value.equals(RestrictedCardsParser.RestrictType.values()[i].label)) {
                        arrayId = i;
                    }
                }
                return RestrictedCardsParser.RestrictType.values()[arrayId];
            } else {
                return RestrictedCardsParser.RestrictType.NONE; //special case
            }
        } else {
            return RestrictedCardsParser.RestrictType.NONE; //Any was chosen as option
        }
    }

    public static RestrictedCardsParser.SpecialRestrictType parseSpecialRestrictOptionFilter(String value) {
        // Returns null both for "Any" and for any option that is not one of the two special
        // restrictions.
        if (value.charAt(0) != LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0)) {
            if (value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_SIMULTANEOUS"))) {
                return SpecialRestrictType.SIMULTANEOUS;
            } else if (value.equals(LanguageParser.getString("CATALOG_FILTER_RESTRICT_UNRELEASED"))) {
                return SpecialRestrictType.UNRELEASED;
            }
        }
        return null; //Any was chosen as option
    }
    
    public static PlayFormat parseFormatOptionFilter(String value) {
        // Matches the exact localized label and gives null when no format has that label, for
        // example for "Any".
        return Arrays.stream(CardConst.PlayFormat.values())
                .filter(playFormat -> playFormat.label.equals(value))
                .findFirst().orElse(null);
    }

}
