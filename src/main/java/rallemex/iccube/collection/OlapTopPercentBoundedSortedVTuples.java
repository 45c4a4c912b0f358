/*
 * Percent-bounded tuple list fixed to OlapVTuple.NUMERICAL_DESC_COMPARATOR, so the percentage
 * threshold is reached by walking the tuples in that comparator's order. The shorter constructor
 * passes excludeEmpty false, so empty cells enter as 0.0 values.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

public class OlapTopPercentBoundedSortedVTuples
    extends OlapPercentBoundedSortedVTuples
{
    public OlapTopPercentBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double percentage)
    {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_DESC_COMPARATOR, percentage, false);
    }

    public OlapTopPercentBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, double percentage, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, OlapVTuple.NUMERICAL_DESC_COMPARATOR, percentage, excludeEmpty);
    }
}
