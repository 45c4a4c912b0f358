/*
 * Sorted scalar tuple list with no bound other than the hard count. add inserts every tuple with
 * its value and position in comparator order and then checks internalTupleListCount. The shorter
 * constructor keeps empty cells, which then arrive as OlapEmptyEntity.INSTANCE through
 * OlapSortedScalarTuples.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public class OlapUnboundedSortedVTuples
    extends OlapSortedScalarTuples
{
    public OlapUnboundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapScalarEntity>> comparator)
    {
        this(locationRange, functionName, internalTupleListCount, comparator, false);
    }

    public OlapUnboundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapScalarEntity>> comparator, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, comparator, excludeEmpty);
    }

    @Override
    public void add(OlapTuple tuple, OlapScalarEntity value, int pos)
    {
        // The value may be any scalar entity, including the empty entity passed by addEmpty, and
        // its placement is left entirely to the comparator.
        valuedTuples.add(new OlapVTuple(tuple, value, pos));
        assertHardLimit();
    }
}
