/*
 * A list that stands in for axis 0 when the cell processor initializes the tidy table for filter
 * evaluation. It holds no tuples, and every read or bulk operation it overrides throws a
 * RuntimeException naming the method, so any use of axis 0 in that mode fails at once.
 */
package rallemex.iccube.olap.eval.facts.cells.processor;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * AbstractList builds its iterator, isEmpty, contains and indexOf on get and size, so those calls
 * fail here too, while add, set and remove keep AbstractList's UnsupportedOperationException. The
 * other overrides make stream, spliterator and the bulk default methods fail with their own
 * message.
 */
public class OlapFakeAxis0 extends AbstractList<OlapTuple> {

    @Override
    public OlapTuple get(int i) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: get");
    }

    @Override
    public void forEach(Consumer<? super OlapTuple> action) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: forEach");
    }

    @Override
    public Spliterator<OlapTuple> spliterator() {
        throw new RuntimeException("internal error: inconsistent axis0 usage: spliterator");
    }

    @Override
    public Stream<OlapTuple> stream() {
        throw new RuntimeException("internal error: inconsistent axis0 usage: stream");
    }

    @Override
    public Stream<OlapTuple> parallelStream() {
        throw new RuntimeException("internal error: inconsistent axis0 usage: parallelStream");
    }

    /**
     * Throwing here also makes iteration and isEmpty fail, since AbstractList's iterator and
     * AbstractCollection's isEmpty both call size().
     */
    @Override
    public int size() {
        throw new RuntimeException("internal error: inconsistent axis0 usage: size");
    }

    @Override
    public <T> T[] toArray(IntFunction<T[]> generator) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: toArray");
    }

    @Override
    public boolean removeIf(Predicate<? super OlapTuple> filter) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: removeIf");
    }

    @Override
    public void replaceAll(UnaryOperator<OlapTuple> operator) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: replaceAll");
    }

    @Override
    public void sort(Comparator<? super OlapTuple> c) {
        throw new RuntimeException("internal error: inconsistent axis0 usage: sort");
    }
}
