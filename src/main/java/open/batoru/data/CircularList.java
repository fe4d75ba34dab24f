/*
 * Keeps values in an order that can be changed, where each entry remembers the position it was
 * added at and moves wrap around the ends. add appends each value with the next original index.
 * moveForward, moveBackward and moveToTop find a value by equality, move it, then refresh every
 * entry's diff, which is the current index minus the original index. listWithOriginalOrder ignores
 * all moves and returns values in the order they were added.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class CircularList<E> {
    private static class ListElement<E> {

        private final E value;

        private final int originalIndex;

        /**
         * Current index minus originalIndex. It is only refreshed by recalcDiff, and it stays 0
         * for an entry just appended.
         */
        private int diff;


        public ListElement(E value, int originalIndex) {
            this.value         = value;
            this.originalIndex = originalIndex;
            diff               = 0;
        }

        public E getValue() {
            return value;
        }

        public int getOriginalIndex() {
            return originalIndex;
        }

        public int getDiff() {
            return diff;
        }

        public void setDiff(int diff) {
            this.diff = diff;
        }

        @Override
        public String toString() {
            return String.format("[value=%s, originalIndex=%d, diff=%d]",
                                 value,
                                 originalIndex,
                                 diff);
        }

    }


    private final List<ListElement<E>> elements = new ArrayList<>();


    /**
     * Sorts a copy, so the stored order is untouched, and toList makes the result unmodifiable.
     */
    public List<E> listWithOriginalOrder() {
        List<ListElement<E>> list = new ArrayList<>(elements);
        list.sort(Comparator.comparingInt(ListElement::getOriginalIndex));
        return list.stream().map(ListElement::getValue).toList();
    }

    public void add(E value) {
        // Original indexes come from the size at insertion, so numbering starts again at 0 after
        // clear.
        int originalIndex      = elements.size();
        ListElement<E> newElem = new ListElement<>(value, originalIndex);
        elements.add(newElem);
    }

    public void moveForward(E value) {
        int currentIndex = indexOfValue(value);
        ListElement<E> elem = elements.remove(currentIndex);
        // The modulus is the size before removal, so the last entry wraps to the front. For [a, b,
        // c], moving c gives (2 + 1) % 3 = 0 and [c, a, b], with diffs -2, 1, 1.
        int newIndex = (currentIndex + 1) % (elements.size() + 1);
        elements.add(newIndex, elem);
        recalcAllDiffs();
    }

    public void moveBackward(E value) {
        int currentIndex = indexOfValue(value);
        ListElement<E> elem = elements.remove(currentIndex);
        int n        = elements.size() + 1;
        // Adding n keeps the index non-negative. For [a, b, c], moving a gives (0 - 1 + 3) % 3 =
        // 2, the end of the shortened list, so the result is [b, c, a].
        int newIndex = (currentIndex - 1 + n) % n;
        elements.add(newIndex, elem);
        recalcAllDiffs();
    }

    /**
     * Steps backward one position at a time until the value is at index 0, so diffs are recomputed
     * on every step.
     */
    public void moveToTop(E value) {
        while (true) {
            int currentIndex = indexOfValue(value);
            if (currentIndex == 0) {
                return;
            }
            moveBackward(value);
        }
    }

    public void clear() {
        elements.clear();
    }

    public int size() {
        return elements.size();
    }

    public E getValueAt(int currentIndex) {
        checkIndex(currentIndex);
        return elements.get(currentIndex).getValue();
    }

    public int getDiffOf(E value) {
        int index = indexOfValue(value);
        return elements.get(index).getDiff();
    }

    @Override
    public String toString() {
        return elements.toString();
    }


    /**
     * Linear search by equals. With duplicate values the first match wins, and a missing value
     * throws IllegalArgumentException.
     */
    private int indexOfValue(E value) {
        for (int i = 0; i < elements.size(); i++) {
            if (Objects.equals(elements.get(i).getValue(), value)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Value not found in list: " + value);
    }

    private void swap(int i, int j) {
        ListElement<E> elemI = elements.get(i);
        ListElement<E> elemJ = elements.get(j);
        elements.set(i, elemJ);
        elements.set(j, elemI);
        recalcDiff(i);
        recalcDiff(j);
    }

    private void recalcAllDiffs() {
        for (int i = 0; i < elements.size(); i++) {
            recalcDiff(i);
        }
    }

    private void recalcDiff(int currentIndex) {
        ListElement<E> le = elements.get(currentIndex);
        le.setDiff(currentIndex - le.getOriginalIndex());
    }

    private void checkIndex(int currentIndex) {
        if (currentIndex < 0 || currentIndex >= elements.size()) {
            throw new IndexOutOfBoundsException("Index " + currentIndex + " out of bounds for size " + elements.size());
        }
    }

}
