/*
 * Count-bounded sorted tuple list ordered by OlapVTuple.DESC_COMPARATOR built from the given
 * string comparator. The count and excludeEmpty are passed to OlapCountBoundedSortedVTuples
 * unchanged.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

import java.util.Comparator;

public class OlapTopCountBoundedSortedVTuples
    extends OlapCountBoundedSortedVTuples
{
    public OlapTopCountBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount
                                            , Comparator<String> stringComparator, int count)
    {
        // The shorter constructor defaults excludeEmpty to false.
        this(locationRange, functionName, internalTupleListCount, stringComparator, count, false);
    }

    public OlapTopCountBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<String> stringComparator, int count, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.DESC_COMPARATOR(stringComparator), count, excludeEmpty);
    }
}
