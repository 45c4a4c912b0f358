/*
 * Indexed sequence of comparables that is itself Comparable, so such lists can nest inside each
 * other and be flattened through forEachNested.
 */
package rallemex.common.collection;

import java.util.function.Consumer;
import java.util.stream.Stream;

public interface CdIComparableList<T extends Comparable> extends Comparable {
    int size();

    T get(int idx);

    CdComparableArray toComparableArray();

    void forEach(Consumer<? super T> consumer);

    void forEachNested(Consumer<? super T> consumer);

    Stream<T> stream();

    boolean contains(T comparable);

}
