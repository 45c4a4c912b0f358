/*
 * Sum-bounded tuple list fixed to OlapVTuple.NUMERICAL_DESC_COMPARATOR, so the trimming in addX
 * removes entries from the end of that order. Without excludeEmpty, empty cells are added with the
 * value 0.0 and leave the sum unchanged.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

public class OlapTopSumBoundedSortedVTuples
    extends OlapSumBoundedSortedVTuples
{
    public OlapTopSumBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double maxSum)
    {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_DESC_COMPARATOR, maxSum, false);
    }

    public OlapTopSumBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double maxSum, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_DESC_COMPARATOR, maxSum, excludeEmpty);
    }
}
