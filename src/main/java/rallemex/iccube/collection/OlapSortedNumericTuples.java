/*
 * Sorted numeric valued-tuple list that either ignores empty cells or adds them with the value
 * 0.0, depending on excludeEmpty. An empty cell goes through the subclass's add, so any bound that
 * add enforces also applies to it.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSortedNumericTuples
    extends OlapSortedVTuples<OlapNumericEntity>
{
    private final boolean excludeEmpty;

    public OlapSortedNumericTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapNumericEntity>> comparator, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, comparator);
        this.excludeEmpty = excludeEmpty;
    }

    @Override
    public void addEmpty(OlapTuple tuple, int pos)
    {
        if (!excludeEmpty)
        {
            add(tuple, new OlapNumericEntity(0.0), pos);
        }
    }
}
