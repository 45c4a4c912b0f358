/*
 * An ArrayList of comparable values that also acts as a CdIComparableList. It converts to a
 * CdComparableArray, flattens nested lists through forEachNested, and finds array-typed elements
 * by content rather than by identity. compareTo always throws, so the list itself cannot be
 * ordered.
 */
package rallemex.common.collection;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class CdComparableList<T extends Comparable> extends ArrayList<T> implements CdIComparableList<T> {

    public CdComparableList(int initialCapacity) {
        super(initialCapacity);
    }

    public CdComparableList(List<T> values) {
        super(values);
    }

    @Override
    public CdComparableArray toComparableArray() {
        return new CdComparableArray(this.toArray(new Comparable[this.size()]));
    }

    @Override
    public void forEachNested(Consumer<? super T> consumer) {
        // Recurses into elements that are themselves CdIComparableList; every other element, null
        // included, goes to the consumer.
        this.forEach(t -> {
            if (t instanceof CdIComparableList)
                ((CdIComparableList) t).forEachNested(consumer);
            else
                consumer.accept(t);
        });

    }

    @Override
    public int compareTo(@NotNull Object o) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /***
     * Adds the item only when no equal item is already in the list
     */
    public void addIfNotPresent(T comparable) {
        if (indexOf(comparable) < 0)
            add(comparable);
    }

    @Override
    public Stream<T> stream() {
        return super.stream();
    }

    @Override
    public boolean contains(T t) {
        return super.contains(t);
    }

    @Override
    public int indexOf(Object o) {
        // Arrays use identity equals, so an array argument is matched slot by slot with equals
        // instead; lengths must match, null slots match only null, and primitive arrays work
        // because Array.get boxes each value. addIfNotPresent relies on this to skip arrays with
        // equal content.
        if (o != null && o.getClass().isArray()) {
            int size = this.size();
            for (int i = 0; i < size; i++) {
                T arr = this.get(i);

                if (arr != null && arr.getClass().isArray()) {
                    if (Array.getLength(o) != Array.getLength(arr)) {
                        continue;
                    }

                    int len = Array.getLength(arr);

                    for (int j = 0; j < len; j++) {
                        Object arrValue = Array.get(o, j);
                        Object objArr = Array.get(arr, j);

                        if ((arrValue == null && objArr != null) || (arrValue != null && !arrValue.equals(objArr))) {
                            // Clearing arr marks the mismatch so the check below moves on to the
                            // next element.
                            arr = null;
                            break;
                        }
                    }

                    if (arr != null) {
                        return i;
                    }
                }
            }

            return -1;
        }

        return super.indexOf(o);
    }
}
