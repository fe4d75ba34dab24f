package open.batoru.data;

/**
 * Interface for card data
 * @param <T> The type of the primary data : String, Integer, etc.
 */
public interface CardData<T extends Comparable<? super T>> {

    /**
     * The value used when a single representative is needed, e.g. the first color of a multicolor
     * card.
     */
    T getPrimaryValue();
}
