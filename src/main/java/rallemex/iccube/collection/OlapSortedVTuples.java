/*
 * Base for collections that keep tuples, each paired with a scalar value and a position, in a
 * CdPaginatedSortedList ordered by a given comparator. Subclasses decide how add fills
 * valuedTuples and call assertHardLimit afterwards. Results are read back in sorted order, either
 * by copying the bare tuples into a caller's list or by wrapping the sorted list in a transforming
 * iterator that strips the values.
 */
package rallemex.iccube.collection;

import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

import java.util.Comparator;
import java.util.List;

public abstract class OlapSortedVTuples<T extends OlapScalarEntity>
    implements IOlapSortedVTuples<T>
{
    private final OlapErrorLocation locationRange;
    private final String functionName;
    private final int internalTupleListCount;
    /**
     * Protected so that subclasses can insert and trim entries directly; each growth needs a
     * following assertHardLimit to keep the count check.
     */
    protected final CdISortedList<OlapVTuple<T>> valuedTuples;

    protected OlapSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<T>> comparator)
    {
        this.locationRange = locationRange;
        this.functionName = functionName;
        this.internalTupleListCount = internalTupleListCount;
        this.valuedTuples = new CdPaginatedSortedList<>(comparator);
    }

    protected void assertHardLimit()
    {
        // The comparison is strict, so with a count of 1000 the list may hold 1000 entries and the
        // 1001st add throws TUPLE_LIST_COUNT; the entry that crossed the limit stays in the list.
        if (valuedTuples.size() > internalTupleListCount)
        {
            throw new OlapEvaluationException(this.locationRange, OlapErrorCode.TUPLE_LIST_COUNT, this.functionName, internalTupleListCount);
        }
    }

    /**
     * Appends in sorted order without clearing the target list.
     */
    public void addTo(List<OlapTuple> tuples)
    {
        for (OlapVTuple valuedTuple : valuedTuples)
        {
            tuples.add(valuedTuple.tuple);
        }
    }

    public OlapTupleSet<OlapTuple> asSet()
    {
        OlapIterator<OlapTuple> xiterator;
        xiterator = OlapIteratorFactory.transform(valuedTuples, new MyTransform());
        return OlapSetFactory.instance(xiterator);
    }

    /**
     * Holds no state, so newInstance can hand back the same object.
     */
    private static class MyTransform extends OlapIteratorTransform<OlapVTuple, OlapTuple>
    {
        @Override
        public boolean isTransformingDimensionality()
        {
            return false;
        }

        @Override
        public long fastEstimatedSize(long originalCollectionSize)
        {
            // One tuple comes out for each valued tuple, so the size is unchanged.
            return originalCollectionSize;
        }

        @Override
        public OlapTuple transform(OlapVTuple olapVTuple)
        {
            return olapVTuple.tuple;
        }

        @Override
        public IOlapIteratorTransform<OlapVTuple, OlapTuple> newInstance()
        {
            return this;
        }
    }
}
