/*
 * Builds tuple sets from a filter plus a set, a single tuple, a list, an iterator or varargs. A
 * null or empty list, or a null or KO tuple, collapses to the shared empty list set. The slicer
 * overload wraps its set in an iterator-backed set bound to the filter. It returns the set
 * unchanged when there is no filter or the set already reports being slicer filtered, so this
 * method does not filter the same set twice.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSetFactory {

    /**
     * Every call hands back the same EMPTY_TUPLE_SET constant, whatever T is.
     */
    public static <T extends OlapTuple> OlapListTupleSet<T> empty() {
        return OlapListTupleSet.EMPTY_TUPLE_SET;
    }

    public static <T extends OlapTuple> OlapTupleSet<T> instance( final @Nullable OlapSlicerFilter filter, final OlapTupleSet<T> filtered ) {
        if( filter == null ) {
            return filtered;
        } else if( filtered.isSlicerFiltered() ) {
            return filtered;
        }
        return new OlapIteratorTupleSet<>( filter, filtered );
    }

    /**
     * A KO tuple is treated like a null one and yields the empty set instead of a one-element set.
     */
    public static <T extends OlapTuple> OlapTupleSet<T> singleton( final @Nullable T tuple ) {
        if( tuple == null ) {
            return empty();
        } else if( tuple.isKO() ) {
            return empty();
        }
        final List<T> tuples = new ArrayList<>( 1 );
        tuples.add( tuple );
        return new OlapListTupleSet<>( tuples );
    }

    public static <T extends OlapTuple> OlapListTupleSet<T> instance( final @Nullable List<T> tuples ) {
        if( tuples == null || tuples.isEmpty() ) {
            return empty();
        }
        return new OlapListTupleSet<>( tuples );
    }

    public static <T extends OlapTuple> OlapTupleSet<T> instance( final OlapIterator<T> tuples ) {
        return new OlapIteratorTupleSet<>( tuples );
    }

    /**
     * Unlike the list overload there is no empty check, so zero members give a new empty list set
     * rather than the shared one.
     */
    public static <T extends OlapTuple> OlapTupleSet<T> instance( final T... members ) {
        return new OlapListTupleSet<T>( Arrays.asList( members ) );
    }
}
