package open.batoru.data;

import java.util.Comparator;
import java.util.List;

/**
 * The list of SIGNI classes of a card.
 * A SIGNI usually has one class, some have several; other cards have none.
 */
@SuppressWarnings("unused")
public class CardDataSIGNIClass extends ModifiableList<CardDataSIGNIClass.CardSIGNIClassValue> implements CardData<CardDataSIGNIClass.CardSIGNIClassValue> {

    /**
     * A SIGNI class of a given generation
     * @param generation The class generation
     * @param cardSIGNIClass The class
     */
    public record CardSIGNIClassValue(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass cardSIGNIClass) implements Comparable<CardSIGNIClassValue> {

        /**
         * Order of the values: by class, then by generation
         */
        private static final Comparator<CardSIGNIClassValue> COMPARATOR =
            Comparator.comparing(CardSIGNIClassValue::cardSIGNIClass).thenComparing(CardSIGNIClassValue::generation);

        @Override
        public int compareTo(CardSIGNIClassValue other) {
            return COMPARATOR.compare(this, other);
        }
    }

    /**
     * Empty value - no SIGNI class
     */
    public static final List<CardSIGNIClassValue> EMPTY_VALUE = List.of();

    /**
     * Constructor
     */
    public CardDataSIGNIClass() {
        super(EMPTY_VALUE);
    }

    /**
     * Copy constructor
     * @param dataSIGNIClass The data to copy
     */
    public CardDataSIGNIClass(CardDataSIGNIClass dataSIGNIClass) {
        super(dataSIGNIClass.getBaseValue());
    }

    /**
     * Specifies card SIGNI class(es)
     * @param classes The SIGNI classes to set
     */
    public void set(CardSIGNIClassValue...classes) {
        setBaseValue(List.of(classes));
    }

    /**
     * Checks if the data has any of the classes, of any generation
     * @param classes An array of SIGNI classes
     * @return true if the data has any of the classes
     */
    public boolean matches(CardConst.CardSIGNIClass...classes) {
        List<CardConst.CardSIGNIClass> listClasses = List.of(classes);
        return getValue().stream().anyMatch(value -> listClasses.contains(value.cardSIGNIClass()));
    }

    /**
     * Checks if the data shares a class, of any generation, with another card
     * @param dataSIGNIClass The SIGNI classes of another card
     * @return true if the data shares a class with the other card
     */
    public boolean matches(CardDataSIGNIClass dataSIGNIClass) {
        return getValue().stream().anyMatch(value -> dataSIGNIClass.matches(value.cardSIGNIClass()));
    }

    /**
     * Checks if the data has a class of the given generation
     * @param generation The class generation
     * @param cardSIGNIClass The class
     * @return true if the data has exactly this class and generation
     */
    public boolean matchesExact(CardConst.CardSIGNIClassGeneration generation, CardConst.CardSIGNIClass cardSIGNIClass) {
        return getValue().contains(new CardSIGNIClassValue(generation, cardSIGNIClass));
    }

    /**
     * Returns the first SIGNI class
     * @return The first SIGNI class, null if there is none
     */
    @Override
    public CardSIGNIClassValue getPrimaryValue() {
        List<CardSIGNIClassValue> classes = getValue();
        return !classes.isEmpty() ? classes.getFirst() : null;
    }
}
