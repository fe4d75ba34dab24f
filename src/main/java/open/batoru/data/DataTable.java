/*
 * Wraps a list in which one null acts as an empty placeholder. A null is stored only while the
 * table is empty, and adding a real value clears any null. The other methods read or change the
 * list in place.
 */
package open.batoru.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class DataTable<T> {

    private final List<T> dataTable = new ArrayList<>();


    public DataTable() {

    }

    public DataTable(T data) {
        dataTable.add(data);
    }

    /**
     * A null list gives a one-entry table holding null, so isEmpty reports false.
     */
    public DataTable(List<T> listCards) {
        if (listCards != null) {
            dataTable.addAll(listCards);
        } else {
            dataTable.add(null);
        }
    }


    public void addAll(DataTable<T> dataTable) {
        if (dataTable == null) {
            return;
        }

        // Goes through add, so the null rule applies to each copied entry.
        for (int i = 0; i < dataTable.size(); i++) {
            add(dataTable.get(i));
        }
    }

    public void add(T data) {
        // A null is dropped unless the table is empty. Otherwise existing nulls are removed first,
        // so [null] plus x becomes [x].
        if (data == null && !dataTable.isEmpty()) {
            return;
        }
        dataTable.removeIf(Objects::isNull);
        dataTable.add(data);
    }


    public boolean isEmpty() {
        return dataTable.isEmpty();
    }

    public int size() {
        return dataTable.size();
    }

    public void clear() {
        dataTable.clear();
    }

    public boolean contains(T data) {
        return dataTable.contains(data);
    }

    public Stream<T> stream() {
        return dataTable.stream();
    }

    /**
     * Changes this table itself and returns it for chaining.
     */
    public DataTable<T> andRemoveIf(Predicate<? super T> predicate) {
        dataTable.removeIf(predicate);
        return this;
    }

    public void removeDuplicates() {
        List<T> unique = new ArrayList<>();
        for (T item : dataTable) {
            if (!unique.contains(item)) {
                unique.add(item);
            }
        }
        dataTable.clear();
        dataTable.addAll(unique);
    }


    public T get() {
        // Throws IndexOutOfBoundsException on an empty table.
        return get(0);
    }

    public T get(int arrayId) {
        return dataTable.get(arrayId);
    }

}
