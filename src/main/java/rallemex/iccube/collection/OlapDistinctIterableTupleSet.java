/*
 * Hash-based distinct tuple set that can be iterated or turned into a list. add calls
 * IcCubeRequest.assertNotCancelled before each insertion, so a cancelled request is checked on
 * every add.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OlapDistinctIterableTupleSet<T extends OlapTuple> implements Iterable<T> {
    private final HashSet<T> tuples = new HashSet<>();

    public void clear() {
        tuples.clear();
    }

    public boolean contains(T item) {
        return tuples.contains(item);
    }

    public void add(T item) {
        IcCubeRequest.assertNotCancelled("distinct-iterable-tuple-set");
        tuples.add(item);
    }

    public int size() {
        return tuples.size();
    }

    @Override
    public Iterator<T> iterator() {
        return tuples.iterator();
    }

    public List<T> asList() {
        // The new list follows HashSet iteration order, not insertion order.
        List<T> list = new ArrayList<>(tuples);
        return list;
    }
}
