/*
 * Builds display text and icon rows for card attributes. The text formatters take labels and
 * brackets from LanguageParser and join multiple values with " / " or newlines; power and limit
 * show infinity as "∞". formatCostIcons lays out cost icons in a TilePane and compares each ener
 * cost's modified string with its default, showing reduced icons in green and added ones in red.
 * The private helpers add the separators and the framed icons. All methods are static and keep no
 * state.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.ImageCache;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.Cost;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableString;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class UtilCardDataFormatter {

    public static String formatType(CardConst.CardType cardType) {
        return LanguageParser.getString("CARD_INFO_BRACKET_1L") + cardType.label + LanguageParser.getString("CARD_INFO_BRACKET_1R");
    }

    public static String formatLevel(int cardLevel) {
        return LanguageParser.getString("CARD_INFO_LEVEL") + " " + cardLevel;
    }

    /**
     * Finite values are rounded to a whole number, so 5000.0 prints as "5000"; positive infinity
     * prints as "∞".
     */
    public static String formatPower(double cardPower) {
        return LanguageParser.getString("CARD_INFO_POWER") + " " + (cardPower != Double.POSITIVE_INFINITY ? String.format("%.0f", cardPower) : "∞");
    }

    public static String formatCoins(int cardCoins) {
        return LanguageParser.getString("CARD_INFO_COINS") + " +" + cardCoins;
    }

    public static String formatCost(int cardCost) {
        return LanguageParser.getString("CARD_INFO_COST") + " " + cardCost;
    }

    /**
     * showSign puts "+" before finite values only, so 2.0 gives "+2" while infinity gives "∞"
     * either way.
     */
    public static String formatLimit(double cardLimit, boolean showSign) {
        return LanguageParser.getString("CARD_INFO_LIMIT") + " " + (cardLimit != Double.POSITIVE_INFINITY ? (!showSign ? "" : "+") + String.format("%.0f", cardLimit) : "∞");
    }

    public static String formatColor(CardDataColor dataCardColor) {
        // Duplicates are dropped before counting, keeping first-occurrence order.
        List<CardConst.CardColor> value = dataCardColor.getValue().stream().distinct().toList();
        CardConst.CardColor primaryColor = dataCardColor.getPrimaryValue();
        ArrayList<String> extraColorsText = new ArrayList<>();
        StringBuilder stringColor = new StringBuilder();

        // A COLORLESS primary is shown only when it is the sole color; otherwise the text starts
        // from the first other color.
        if (primaryColor != CardConst.CardColor.COLORLESS || value.size() == 1) {
            stringColor.append(primaryColor.label);
            extraColorsText.add(stringColor.toString());
        }

        // Index 0 of value is never read here. Slot 0 of extraColorsText holds the start of
        // stringColor and is skipped when joining, so only slots from 1 on are appended. For
        // example, a primary A with one more color B gives "A / B".
        for (int i = 1; i < value.size(); i++) {
            CardConst.CardColor color = value.get(i);

            // Reached only when a COLORLESS primary was hidden: the first other color starts the
            // text, and its entry fills slot 0.
            if (stringColor.isEmpty()) {
                stringColor.append(color.label);
            }
            // From three colors on, long labels are replaced by their short forms
            switch (extraColorsText.size()) {
                case 1: {
                    extraColorsText.add(color.label);
                    break;
                } case 2: {
                    stringColor = new StringBuilder(
                            primaryColor.label.length() > 1 ? primaryColor.shortDisplayLabel : primaryColor.label
                    );
                    extraColorsText.set(1, value.get(1).shortDisplayLabel);
                }
                default: {
                    extraColorsText.add(color.label.length() > 1 ? color.shortDisplayLabel : color.label);
                }
            }
        }

        for (int i = 1; i < extraColorsText.size(); i++) {
            stringColor.append(" / ").append(extraColorsText.get(i));
        }

        return stringColor.toString();
    }

    public static String formatLRIGType(CardDataLRIGType dataCardLRIGType, boolean isLimitedText) {
        CardConst.CardLRIGType primaryLRIGType = dataCardLRIGType.getPrimaryValue();
        StringBuilder stringLRIGType;

        // A NO_LRIG_LIMIT primary yields only its own label, and only when isLimitedText is set
        // and the default value differs from the base value; otherwise the text is empty.
        if (primaryLRIGType == CardConst.CardLRIGType.NO_LRIG_LIMIT) {
            return isLimitedText && !dataCardLRIGType.getDefaultValue().equals(dataCardLRIGType.getBaseValue()) ? CardConst.CardLRIGType.NO_LRIG_LIMIT.label : "";
        } else {
            stringLRIGType = new StringBuilder(LanguageParser.getString("CARD_INFO_BRACKET_2L") + primaryLRIGType.label);
            // Secondary types are listed in enum declaration order, not in the card's own order,
            // each after " / ".
            for (CardConst.CardLRIGType cardLRIGType: CardConst.CardLRIGType.values()) {
                if (dataCardLRIGType.matches(cardLRIGType) && cardLRIGType != primaryLRIGType) {
                    stringLRIGType.append(" / ").append(cardLRIGType.label);
                }
            }
            stringLRIGType.append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));

            if (isLimitedText) {
                stringLRIGType.append(" ").append(LanguageParser.getString("CARD_INFO_LRIG_LIMITED"));
            }

            return stringLRIGType.toString();
        }
    }

    /**
     * Lists each class of the primary's generation in brackets, one per line, with a newline
     * before every entry that is not the primary. Classes that fail matchesExact for that
     * generation are skipped.
     */
    public static String formatSIGNIClass(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        if (primarySIGNIClass == null) {
            return "";
        }

        StringBuilder stringSIGNIClass = new StringBuilder();

        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue: dataCardSIGNIClass.getValue()) {
            if (!dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass())) {
                continue;
            }

            if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                stringSIGNIClass.append("\n");
            }

            stringSIGNIClass
                .append(LanguageParser.getString("CARD_INFO_BRACKET_2L"))
                .append(cardSIGNIClassValue.cardSIGNIClass().label)
                .append(LanguageParser.getString("CARD_INFO_BRACKET_2R"));
        }

        return stringSIGNIClass.toString();
    }

    /**
     * Gives one line per distinct family among the classes of the primary's generation. A family
     * is skipped when its label already appears anywhere in the text built so far.
     */
    public static String formatSIGNIClassFamily(CardDataSIGNIClass dataCardSIGNIClass) {
        CardDataSIGNIClass.CardSIGNIClassValue primarySIGNIClass = dataCardSIGNIClass.getPrimaryValue();
        if (primarySIGNIClass == null) {
            return "";
        }

        StringBuilder stringSIGNIClassFamily = new StringBuilder();

        int numClasses = dataCardSIGNIClass.getValue().size();
        int numClassFamilies = 0;

        for (CardDataSIGNIClass.CardSIGNIClassValue cardSIGNIClassValue: dataCardSIGNIClass.getValue()) {
            var family = cardSIGNIClassValue.cardSIGNIClass().family;

            if (dataCardSIGNIClass.matchesExact(primarySIGNIClass.generation(), cardSIGNIClassValue.cardSIGNIClass()) &&
                !stringSIGNIClassFamily.toString().contains(family.label))
            {
                if (!cardSIGNIClassValue.equals(primarySIGNIClass)) {
                    stringSIGNIClassFamily.append("\n");
                }

                // %F becomes the family label and %G the primary's generation label, which is left
                // empty for FACTION.
                String format = LanguageParser.getString("CARD_INFO_CLASS_FAMILY")
                        .replace("%F", family.label)
                        .replace("%G", family != CardConst.CardSIGNIClassFamily.FACTION ? primarySIGNIClass.generation().label : "");

                stringSIGNIClassFamily.append(format);

                numClassFamilies++;
            }
        }

        // Pads with one newline per class that produced no line, counting every class value,
        // including those of other generations. For example, three classes of one generation in
        // two families add one newline.
        if (numClasses > numClassFamilies) {
            stringSIGNIClassFamily.append("\n".repeat(numClasses - numClassFamilies));
        }

        return stringSIGNIClassFamily.toString();
    }

    /**
     * ORIGIN shows its label alone; every other class shows as "family : class".
     */
    public static String formatSIGNIClassMaskedSingle(CardConst.CardSIGNIClass cardSIGNIClass) {
        if (cardSIGNIClass != CardConst.CardSIGNIClass.ORIGIN) {
            return cardSIGNIClass.family.label + " : " + cardSIGNIClass.label;
        } else {
            return CardConst.CardSIGNIClass.ORIGIN.label;
        }
    }

    /**
     * Walks the modified cost lists in order, appending icons for ener and coin costs and a " / "
     * separator between lists. The card's default cost lists are used only to decide on a second
     * placeholder icon.
     */
    public static void formatCostIcons(TilePane containerIcons, Card cardObject, List<AbilityCostList> dataCostListsModified) {
        List<AbilityCostList> dataCostListsDefault = cardObject.getCostAsDataCostLists();

        for (int i = 0; i < dataCostListsModified.size(); i++) {
            AbilityCostList costList = dataCostListsModified.get(i);

            for (AbilityCost cost: costList.getDataArray()) {
                if (cost instanceof EnerCost enerCost) {
                    ModifiableString modCost = enerCost.getCostString();
                    String costStringDefault = modCost.getDefaultValue();
                    String costStringModified = modCost.getValue();
                    // Per-color counts for the default and modified cost strings; mapTemp counts
                    // how many icons of each color have been drawn so far.
                    Map<CardConst.CardColor, Integer> mapDefault = Cost.getMappedColorsCount(costStringDefault);
                    Map<CardConst.CardColor, Integer> mapModified = Cost.getMappedColorsCount(costStringModified);
                    Map<CardConst.CardColor, Integer> mapTemp = new HashMap<>();

                    for (char c: costStringModified.toCharArray()) {
                        CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(c);

                        Background background = null;
                        // When a color's modified count is below its default, every icon of that
                        // color is green; otherwise icons past the default count are red. For
                        // example, a default of two icons of one color and a modified three draws
                        // two plain icons and a red third.
                        if (mapModified.get(color) < mapDefault.get(color)) {
                            background = UIConst.Style.BACKGROUND_GREEN_LIGHT;
                        }
                        else {
                            int count = mapTemp.merge(color, 1, Integer::sum);
                            if (count > mapDefault.get(color)) {
                                background = UIConst.Style.BACKGROUND_RED_DEEP;
                            }
                        }

                        addEnerIcon(containerIcons, background, ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color)));
                    }

                    // Colors removed entirely get one green icon, the zero variant named by the
                    // color's path with "0" appended.
                    mapModified.entrySet().stream()
                        .filter(entry -> entry.getValue() == 0 && mapDefault.get(entry.getKey()) != 0)
                        .forEach(entry -> addEnerIcon(containerIcons, UIConst.Style.BACKGROUND_GREEN_LIGHT, ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(entry.getKey()) + "0")));
                }
                else if (cost instanceof CoinCost) {
                    ModifiableInteger modCost = cost.getModifiableCostMinCount();
                    int costDefault = modCost.getDefaultValue();
                    int costModified = modCost.getValue();

                    // A positive minimum count draws that many plain coin icons, while zero draws
                    // one green zero-coin icon.
                    if (cost.getCostMinCount() > 0) {
                        for (int coinIndex = 0; coinIndex < cost.getCostMinCount(); coinIndex++) {
                            containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin")));
                        }
                    }
                    else {
                        StackPane containerIcon = new StackPane();
                        containerIcon.setBackground(UIConst.Style.BACKGROUND_GREEN_LIGHT);
                        containerIcon.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon("coin0")));
                        containerIcons.getChildren().add(containerIcon);
                    }
                }
            }

            // Emptiness is checked on the whole container, so the placeholder appears only when no
            // earlier list added anything either. It is a zero icon in the card's primary color,
            // or in COLORLESS for LRIG_ASSIST cards.
            if (containerIcons.getChildren().isEmpty()) {
                CardConst.CardColor color = cardObject.getType() != CardConst.CardType.LRIG_ASSIST ? cardObject.getColor().getPrimaryValue() : CardConst.CardColor.COLORLESS;
                containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(color) + "0")));
                // With two default cost lists and two base colors, a separator and a second zero
                // icon in the last base color follow.
                if (dataCostListsDefault.size() == 2 && cardObject.getColor().getBaseValue().size() == 2) {
                    addSeparator(containerIcons);
                    containerIcons.getChildren().add(new ImageView(ImageCache.INSTANCE.getImageIcon(ImageCache.getColorIconPath(cardObject.getColor().getBaseValue().getLast()) + "0")));
                }
            }
            else if (i != dataCostListsModified.size() - 1) {
                // Separators go only between lists, never after the last one.
                addSeparator(containerIcons);
            }
        }
    }

    private static void addSeparator(TilePane containerIcons) {
        Text textSeparator = new Text(" / ");
        // Containers with the id "game" get white separator text; others keep the default fill.
        if ("game".equals(containerIcons.getId())) {
            textSeparator.setFill(Color.WHITE);
        }
        containerIcons.getChildren().add(textSeparator);
    }

    /**
     * Each ener icon is scaled to 20 by 20 and wrapped in a StackPane so it can carry a
     * background; null leaves it without one.
     */
    private static void addEnerIcon(TilePane containerIcons, Background background, Image icon) {
        StackPane containerIcon = new StackPane();
        if (background != null) {
            containerIcon.setBackground(background);
        }
        ImageView imageIcon = new ImageView(icon);
        imageIcon.setFitWidth(20);
        imageIcon.setFitHeight(20);
        containerIcon.getChildren().add(imageIcon);
        containerIcons.getChildren().add(containerIcon);
    }

}
