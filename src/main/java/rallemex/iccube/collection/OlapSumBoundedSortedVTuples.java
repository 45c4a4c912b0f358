/*
 * Keeps sorted numeric tuples whose values, taken from the head of the order, reach at most just
 * past maxSum, trimming from the tail as new values arrive. While the running total stays within
 * maxSum, each tuple is simply inserted. Once a new value would push it over, addX inserts it
 * anyway and then drops tail entries while the total without the last entry is still at least
 * maxSum. Trimming never empties the list and stops at a zero-valued tail.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSumBoundedSortedVTuples
    extends OlapSortedNumericTuples
{
    private final double maxSum;
    private double sum;

    public OlapSumBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapNumericEntity>> comparator, double maxSum, boolean excludeEmpty)
    {
        super(locationRange, functionName, internalTupleListCount, comparator, excludeEmpty);
        this.maxSum = maxSum;
    }

    @Override
    public void add(OlapTuple tuple, OlapNumericEntity value, int pos)
    {
        // A total exactly equal to maxSum still counts as within bounds.
        double newSum = sum + value.value();
        if (newSum <= maxSum)
        {
            final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
            valuedTuples.add(valuedTuple);
            sum = newSum;
            assertHardLimit();
        }
        else
        {
            addX(tuple, value, pos);
        }
    }

    private void addX(OlapTuple tuple, OlapNumericEntity value, int pos)
    {
        final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
        valuedTuples.add(valuedTuple);

        sum += value.value();

        // Example with maxSum 100 in descending order: the list holds 60 and 30 (sum 90), and
        // adding 50 gives 60, 50, 30 with a sum of 140. Removing 30 leaves 110 >= 100, so 30 goes.
        // Removing 50 would leave 60 < 100, so the loop stops with a sum of 110.
        while (!valuedTuples.isEmpty())
        {
            OlapVTuple<OlapNumericEntity> last = valuedTuples.last();
            // A tail valued 0.0 is left in place whatever the total, which ends the trimming.
            if (last.value.value() == 0.0)
            {
                break;
            }
            else
            {
                // now that we have inserted the value, if the last number exceeds the threshold,
                // we will remove it until we are under the threshold, without removing ALL elements of course
                double newSum = sum - last.value.value();
                if (newSum >= maxSum && valuedTuples.size() > 1)
                {
                    valuedTuples.removeLastItem();
                    sum = newSum;
                }
                else
                {
                    break;
                }
            }
        }
        assertHardLimit();
    }

    @Override
    public OlapTupleSet<OlapTuple> asSet()
    {
        return super.asSet();
    }
}
