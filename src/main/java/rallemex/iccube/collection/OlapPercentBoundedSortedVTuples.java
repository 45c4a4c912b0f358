/*
 * Collects valued tuples in comparator order and, when read back as a set, keeps the leading
 * tuples until their running sum reaches a given percentage of the total of all added values. add
 * keeps every tuple and grows the grand total. asSet turns the percentage into an absolute
 * threshold and wraps the sorted list in a transforming iterator. Its MyTransform adds each
 * emitted value to its own running sum and asks to stop once that sum reaches the threshold, but
 * never before the first tuple.
 */
package rallemex.iccube.collection;

import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapPercentBoundedSortedVTuples
    extends OlapSortedNumericTuples
{
    private final double percentage;
    private double sum;

    public OlapPercentBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapNumericEntity>> comparator, double percentage, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, comparator, excludeEmpty);
        this.percentage = percentage;
    }

    /**
     * Every tuple is stored whatever its value, because the percentage cut happens only when the
     * set is read, so sum must cover all values before asSet.
     */
    @Override
    public void add(OlapTuple tuple, OlapNumericEntity value, int pos)
    {
        final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
        valuedTuples.add(valuedTuple);
        sum += value.value();
        assertHardLimit();
    }

    @Override
    public OlapTupleSet<OlapTuple> asSet()
    {
        // Example: values 50, 30 and 20 at 60 percent give a sum of 100 and a threshold of 60.
        double percentageSum = (sum * percentage) / 100.0;
        MyTransform transform = new MyTransform(percentageSum);
        OlapIterator<OlapTuple> xiterator = OlapIteratorFactory.transform(valuedTuples, transform);
        return OlapSetFactory.instance(xiterator);
    }

    /**
     * Holds per-iteration state (the running sum and the first-tuple flag), so reset clears both,
     * and newInstance returns a fresh object rather than this.
     */
    private static class MyTransform
        implements IOlapIteratorTransform<OlapVTuple<OlapNumericEntity>, OlapTuple>
    {
        private final double percentageSum;
        private boolean hasReturnedOneAtLeast;
        private double sum;

        public MyTransform(double percentageSum)
        {
            this.percentageSum = percentageSum;
            // Calls reset so that a new instance starts with a zero sum.
            reset();
        }

        @Override
        public boolean isTransformingDimensionality()
        {
            return false;
        }

        @Override
        public long fastEstimatedSize(long originalCollectionSize)
        {
            // The full list size is returned, an upper bound because stop may cut the iteration
            // short.
            return originalCollectionSize;
        }

        @Override
        public void reset()
        {
            this.hasReturnedOneAtLeast = false;
            this.sum = 0;
        }

        @Override
        public OlapTuple transform(OlapVTuple<OlapNumericEntity> top)
        {
            // With the example above, once 50 and 30 have been transformed the sum is 80 >= 60, so
            // stop returns true for the next tuple.
            sum += top.value.value();
            return top.tuple;
        }

        @Override
        public boolean stop(OlapVTuple<OlapNumericEntity> olapTuple)
        {
            if (!hasReturnedOneAtLeast)
            {
                // always return at least ONE tuple. We can only stop AFTER having returned at least one tuple.
                hasReturnedOneAtLeast = true;
                return false;
            }
            else
            {
                // if a single tuple goes beyond the percentage limit, only keep that one. i.e. reach the threshold then stop
                return  sum >= percentageSum;
            }
        }

        @Override
        public IOlapIteratorTransform<OlapVTuple<OlapNumericEntity>, OlapTuple> newInstance()
        {
            return new MyTransform(percentageSum);
        }
    }
}
