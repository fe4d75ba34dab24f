package open.batoru.data;

import java.util.List;

/**
 * The list of LRIG types of a card.
 * LRIG cards have one or more LRIG types; other cards have the LRIG types they are limited to,
 * or none when they can be used with any LRIG.
 */
@SuppressWarnings({"unused", "TypeParameterExtendsFinalClass"})
public class CardDataLRIGType extends ModifiableList<CardConst.CardLRIGType> implements CardData<CardConst.CardLRIGType> {

    /**
     * Empty value - no LRIG type
     */
    public static final List<CardConst.CardLRIGType> EMPTY_VALUE = List.of();

    /**
     * Constructor
     */
    public CardDataLRIGType() {
        super(EMPTY_VALUE);
    }

    /**
     * Copy constructor
     * @param dataLRIGType The data to copy
     */
    public CardDataLRIGType(CardDataLRIGType dataLRIGType) {
        super(dataLRIGType.getBaseValue());
    }

    /**
     * Specifies card LRIG type(s)
     * @param types The LRIG types to set
     */
    public void set(CardConst.CardLRIGType...types) {
        setBaseValue(List.of(types));
    }

    /**
     * Checks if the data contains any of the LRIG types
     * @param types An array of LRIG types
     * @return true if the data contains any of the LRIG types
     */
    public boolean matches(CardConst.CardLRIGType...types) {
        return getValue().stream().anyMatch(List.of(types)::contains);
    }

    /**
     * Checks if the data matches the LRIG types of another card.
     * Data without LRIG limit matches any card.
     * @param dataLRIGType The LRIG types of another card
     * @return true if the data has no LRIG limit or shares an LRIG type with the other card
     */
    public boolean matches(CardDataLRIGType dataLRIGType) {
        return getPrimaryValue() == CardConst.CardLRIGType.NO_LRIG_LIMIT || getValue().stream().anyMatch(dataLRIGType.getValue()::contains);
    }

    /**
     * Returns the first LRIG type
     * @return The first LRIG type, NO_LRIG_LIMIT if there is none
     */
    @Override
    public CardConst.CardLRIGType getPrimaryValue() {
        List<CardConst.CardLRIGType> types = getValue();
        return !types.isEmpty() ? types.getFirst() : CardConst.CardLRIGType.NO_LRIG_LIMIT;
    }
}
