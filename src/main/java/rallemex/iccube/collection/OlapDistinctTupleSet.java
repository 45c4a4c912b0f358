/*
 * Concurrent distinct tuple set on a ConcurrentHashMap whose values are all the shared PRESENT
 * marker; contains checks for that marker, and the map rejects null tuples.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.concurrent.ConcurrentHashMap;

public class OlapDistinctTupleSet<T extends OlapTuple> {
    private final static Object PRESENT = new Object();

    private final ConcurrentHashMap<T, Object> tuples = new ConcurrentHashMap<>();

    public void clear() {
        tuples.clear();
    }

    public boolean contains(T item) {
        return tuples.get(item) == PRESENT;
    }

    public void add(T item) {
        tuples.put(item, PRESENT);
    }

    public int size() {
        return tuples.size();
    }
}
