/*
 * Yields one given value once per pass: a flag records that the value has been handed out, and
 * reset clears it. The dimensionality and the calculated-member hint come from the value only when
 * it is an OlapTuple; otherwise they are null and false.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Iterator that contains only one element.
 *
 * @param <T> Entity type
 */
public class OlapSingletonIterator<T> extends OlapBaseIterator<T> {
    private final T member;
    /**
     * True after safeNext has returned the value, until reset sets it back to false.
     */
    private boolean isOver;

    public OlapSingletonIterator(T member) {
        this.member = member;
        reset();
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        if (member instanceof OlapTuple) {
            return ((OlapTuple) member).getTupleDimensionality();
        }
        return null;
    }

    @Override
    protected boolean tryExtractMeasuresOnTuples() {
        return true;
    }

    @Override
    public long fastEstimatedSize() {
        // Reports 1 even when the value is null, while _sizeSlow and _isEmpty treat a null value
        // as an empty set.
        return 1;
    }

    @Override
    public boolean mightHaveCalcMember() {
        return (member instanceof OlapTuple) && ((OlapTuple) member).isCalculated();
    }

    @Override
    public boolean isMembersCrossjoin() {
        return true;
    }

    @Override
    public void reset() {
        isOver = false;
    }

    @Nullable
    @Override
    protected T safeNext() {
        if (isOver) {
            return null;
        }
        isOver = true;
        // With a null member, the very first call already returns null.
        return member;
    }

    @Override
    public boolean _isEmpty() {
        return member == null;
    }

    @Override
    public int _sizeSlow() {
        return member == null ? 0 : 1;
    }

    @Nullable
    @Override
    public T _getSlow(int index) {
        // Any index other than 0 gives null.
        return index == 0 ? member : null;
    }

    @Override
    public OlapSingletonIterator<T> newInstance() {
        return new OlapSingletonIterator<>(member);
    }

    @Override
    public boolean isCacheUseless() {
        return true;
    }
}
