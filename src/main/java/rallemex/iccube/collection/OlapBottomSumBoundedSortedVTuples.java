/*
 * Sum-bounded sorted tuple list that always uses the numerical ascending comparator and passes
 * maxSum through unchanged. The four-argument constructor equals the five-argument one with
 * excludeEmpty false.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

public class OlapBottomSumBoundedSortedVTuples extends OlapSumBoundedSortedVTuples {
    public OlapBottomSumBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double maxSum) {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_ASC_COMPARATOR, maxSum, false);
    }

    public OlapBottomSumBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double maxSum, boolean excludeEmpty) {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_ASC_COMPARATOR, maxSum, excludeEmpty);
    }
}
