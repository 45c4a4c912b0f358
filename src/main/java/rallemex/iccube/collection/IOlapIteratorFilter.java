/*
 * Resettable per-item predicate whose newInstance supplies a separate copy; sameFilter defaults to
 * false.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;

public interface IOlapIteratorFilter<T> {
    void reset();

    boolean accept(T obj);

    /**
     * NOT SYNCHRONIZED
     */
    IOlapIteratorFilter<T> newInstance();

    default boolean sameFilter(OlapTupleFilter other) {
        return false;
    }
}
