/*
 * Sorted scalar valued-tuple list whose empty cells are either dropped or added with
 * OlapEmptyEntity.INSTANCE as their value, depending on excludeEmpty. Unlike the numeric variant,
 * an empty cell gets no zero value, so where it sorts depends on how the comparator treats the
 * empty entity.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSortedScalarTuples
    extends OlapSortedVTuples<OlapScalarEntity>
{
    private final boolean excludeEmpty;

    public OlapSortedScalarTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapScalarEntity>> comparator, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, comparator);
        this.excludeEmpty = excludeEmpty;
    }

    @Override
    public void addEmpty(OlapTuple tuple, int pos)
    {
        if (!excludeEmpty)
        {
            add(tuple, OlapEmptyEntity.INSTANCE, pos);
        }
    }
}
