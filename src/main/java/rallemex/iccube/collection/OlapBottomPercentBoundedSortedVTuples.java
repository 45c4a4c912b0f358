/*
 * Percent-bounded sorted tuple list that always uses the numerical ascending comparator and passes
 * the percentage through unchanged. The four-argument constructor equals the five-argument one
 * with excludeEmpty false.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

public class OlapBottomPercentBoundedSortedVTuples extends OlapPercentBoundedSortedVTuples {
    public OlapBottomPercentBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double percentage) {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_ASC_COMPARATOR, percentage, false);
    }

    public OlapBottomPercentBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double percentage, boolean excludeEmpty) {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_ASC_COMPARATOR, percentage, excludeEmpty);
    }
}
