/*
 * Count-bounded sorted tuple list whose ordering is the ascending comparator built from the
 * supplied string comparator. The shorter constructor is the longer one with excludeEmpty set to
 * false, so empty tuples are kept unless the caller asks otherwise.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

import java.util.Comparator;

public class OlapBottomCountBoundedSortedVTuples extends OlapCountBoundedSortedVTuples {
    public OlapBottomCountBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<String> stringComparator, int count) {
        this(locationRange, functionName, internalTupleListCount, stringComparator, count, false);
    }

    public OlapBottomCountBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<String> stringComparator, int count, boolean excludeEmpty) {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.ASC_COMPARATOR(stringComparator), count, excludeEmpty);
    }
}
