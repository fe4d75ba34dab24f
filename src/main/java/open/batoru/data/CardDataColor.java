package open.batoru.data;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.batoru.core.gameplay.CardIndex;

/**
 * The list of card colors.
 * Usually a card has one color value, but in some special cases it has two.
 */
@SuppressWarnings({"unused", "TypeParameterExtendsFinalClass"})
public class CardDataColor extends ModifiableList<CardConst.CardColor> implements CardData<CardConst.CardColor> {

    /**
     * Empty value - COLORLESS
     */
    public static final List<CardConst.CardColor> EMPTY_VALUE = List.of(CardConst.CardColor.COLORLESS);

    /**
     * Constructor
     */
    public CardDataColor() {
        // A new card starts as COLORLESS, never as an empty list.
        super(EMPTY_VALUE);
    }

    /**
     * Copy constructor
     * @param dataColor The data to copy
     */
    public CardDataColor(CardDataColor dataColor) {
        // Shares the base value of the source rather than its current, possibly modified, value.
        super(dataColor.getBaseValue());
    }

    /**
     * Specifies card color(s)
     * @param colors The card colors to set
     */
    public void set(CardConst.CardColor...colors) {
        // List.of rejects null elements. Calling this with no colors leaves an empty list, and
        // getPrimaryValue then throws NoSuchElementException.
        setBaseValue(List.of(colors));
    }

    /**
     * Checks if the data matches any of the colors
     * @param colors An array of card colors
     * @return true if the data matches any of the colors
     */
    public boolean matches(CardConst.CardColor...colors) {
        // Only the first color is checked for COLORLESS. A colorless card never matches, even when
        // COLORLESS is among the arguments.
        return getPrimaryValue() != CardConst.CardColor.COLORLESS && getValue().stream().anyMatch(List.of(colors)::contains);
    }

    /**
     * Checks if the data matches any of the colors from another card
     * @param dataColor The card color from another card
     * @return true if the data matches any of the colors
     */
    public boolean matches(CardDataColor dataColor) {
        return getPrimaryValue() != CardConst.CardColor.COLORLESS && getValue().stream().anyMatch(dataColor.getValue()::contains);
    }

    /**
     * Checks if the data matches any of the colors from a set
     * @param set A set of card colors
     * @return true if the data matches any of the colors
     */
    public boolean matches(Set<CardConst.CardColor> set) {
        // Each set element goes through the varargs overload with a single color, so the colorless
        // rule applies there too.
        return getPrimaryValue() != CardConst.CardColor.COLORLESS && set.stream().anyMatch(this::matches);
    }

    @Override
    public CardConst.CardColor getPrimaryValue() {
        return getValue().getFirst();
    }

    /**
     * Get the number of non-colorless colors within an array of cards
     * @param data The array of card colors
     * @return The number of non-colorless colors
     */
    public static int getColorsCount(DataTable<CardIndex> data) {
        // A null or empty table counts as zero colors.
        if (data == null || data.isEmpty() || data.get() == null) { return 0; }

        Set<CardConst.CardColor> colors = new HashSet<>();

        for (int i = 0; i < data.size(); ++i) {
            CardDataColor dataColor = data.get(i).getIndexedInstance().getColor();
            // Colorless cards are skipped and duplicates collapse in the set. For example, cards
            // [RED], [RED, BLUE] and [COLORLESS] give 2.
            if (dataColor.getPrimaryValue() != CardConst.CardColor.COLORLESS) {
                colors.addAll(dataColor.getValue());
            }
        }

        return colors.size();
    }
}
