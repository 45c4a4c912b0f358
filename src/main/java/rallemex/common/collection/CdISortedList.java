/*
 * List contract extended with conditional insert, last-item access and removal, and a long size.
 */
package rallemex.common.collection;

import java.util.List;

public interface CdISortedList<T> extends List<T> {
    @Override
    T get(int idx);

    @Override
    int indexOf(Object key);

    boolean addIfMissing(T key);

    T last();

    boolean removeLastItem();

    long getLongSize();

}
