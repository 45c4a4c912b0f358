/*
 * Walks a fixed array of tuple indices in order and wraps each one in a non-empty tuple, looking
 * up the tuple by that index in a shared concurrent map. reset rewinds to the first index, and
 * next returns null once the array is used up.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyNonEmptyTupleIterator implements IOlapIterator<OlapResMdxTidyNonEmptyTuple> {
    private final ConcurrentHashMap<Integer, OlapTuple> tuples;
    private final int[] sortedTupleIndices;
    private final int begin, end;
    private int           pos;

    public OlapResMdxTidyNonEmptyTupleIterator(final ConcurrentHashMap<Integer, OlapTuple> tuples, final int[] sortedTupleIndices) {
        this.tuples = tuples;
        this.sortedTupleIndices = sortedTupleIndices;
        begin = 0;
        end = sortedTupleIndices.length;
    }

    @Override
    public void reset() {
        pos = begin;
    }

    @Override
    @Nullable
    @SuppressWarnings("all")
    public final OlapResMdxTidyNonEmptyTuple next() {
        if (pos < end) {
            // The position advances before the lookup. Example: indices {7, 2} yield tuple 7, then
            // tuple 2, then null. An index absent from the map gives a wrapper holding a null
            // tuple.
            final int tupleIndex = sortedTupleIndices[pos++];
            final OlapTuple tuple = tuples.get(tupleIndex);
            return new OlapResMdxTidyNonEmptyTuple(tuple, tupleIndex);
        }
        return null;
    }

}
