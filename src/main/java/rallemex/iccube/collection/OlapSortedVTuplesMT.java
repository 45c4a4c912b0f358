/*
 * Wraps another IOlapSortedVTuples so that add, addEmpty and asSet run one at a time, each holding
 * a private lock for the whole delegated call. Only calls made through this wrapper are
 * serialised, because the lock is not shared with the wrapped instance. Reading the set returned
 * by asSet happens after the lock is released.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public class OlapSortedVTuplesMT<T extends OlapScalarEntity>
    implements IOlapSortedVTuples<T>
{
    private final Object LOCK = new Object();
    private final IOlapSortedVTuples<T> underlying;

    public OlapSortedVTuplesMT(IOlapSortedVTuples<T> underlying)
    {
        this.underlying = underlying;
    }

    @Override
    public void add(OlapTuple tuple, @Nullable T value, int pos)
    {
        synchronized(LOCK)
        {
            underlying.add(tuple, value, pos);
        }
    }

    @Override
    public void addEmpty(OlapTuple tuple, int pos)
    {
        synchronized(LOCK)
        {
            underlying.addEmpty(tuple, pos);
        }
    }

    @Override
    public OlapTupleSet<OlapTuple> asSet()
    {
        synchronized(LOCK)
        {
            return underlying.asSet();
        }
    }
}
