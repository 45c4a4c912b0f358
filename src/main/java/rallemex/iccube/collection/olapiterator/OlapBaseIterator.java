/*
 * Common base for OLAP iterators: the public next runs a cancellation check and then delegates to
 * safeNext. A null result marks the end, so null can never be delivered as an item. The slow size,
 * lookup and emptiness helpers all call reset and walk from the start, so calling them moves the
 * iteration position to wherever they stop.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseIterator<T> implements OlapIterator<T> {

    @Override
    public boolean isCrossjoin() {
        return false;
    }

    @Override
    public long fastEstimatedSize() {
        return -1;
    }

    /**
     * Returns null when the dimensionality is unknown, and an empty list when the measure
     * hierarchy is not involved. With a single hierarchy it returns all items as they are.
     * Otherwise it returns each tuple's measure member when the subclass allows that projection,
     * and null when it does not.
     */
    @Override
    @Nullable
    public List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
        OlapTupleDimensionality thisTupleDimensionality = getTupleDimensionality();
        if (thisTupleDimensionality == null) {
            return null;
        }

        if (!thisTupleDimensionality.intersects(measureHierarchy.getTupleDimensionality())) {
            return Collections.emptyList();
        }

        if (thisTupleDimensionality.cardinality() == 1) {
            List<T> tuples = OlapIteratorHelper.extractTuplesForMeasures(this);
            return (List<OlapMember>) tuples;
        }

        if (tryExtractMeasuresOnTuples()) {
            List<OlapMember> tuples = OlapIteratorHelper.extractTuplesForMeasures(this).stream()
                    .map(t -> ((OlapTuple) t).getMember(measureHierarchy)).toList();
            return tuples;
        } else {
            return null;
        }
    }

    protected boolean tryExtractMeasuresOnTuples() {
        return false;
    }

    @Override
    public boolean _isEmpty() {
        reset();
        return next() == null;
    }

    @Override
    public int _sizeSlow() {
        int count = 0;
        reset();

        while (next() != null) {
            count++;
        }

        return count;
    }

    /**
     * Linear walk from the start; a negative index or one past the end never matches count, so the
     * result is null.
     */
    @Override
    @Nullable
    public T _getSlow(int index) {
        int count = 0;
        reset();
        T member;

        while ((member = next()) != null) {
            if (count == index) {
                return member;
            } else {
                count++;
            }
        }

        return null;
    }

    /**
     * Without a known dimensionality, the answer comes from the first item, and an empty iterator
     * counts as a member iterator; this path resets and consumes one item.
     */
    @Override
    public boolean isMemberIterator() {
        OlapTupleDimensionality tupleDimensionality = getTupleDimensionality();
        if (tupleDimensionality != null) {
            return (tupleDimensionality.cardinality() == 1);
        } else {
            reset();
            T firstItem = next();
            return firstItem == null || (firstItem instanceof OlapMember);
        }
    }

    @Override
    public boolean isMembersCrossjoin() {
        return false;
    }

    @Override
    public boolean isCacheUseless() {
        return false;
    }

    @Override
    @Nullable
    public final T next() {
        IcCubeRequest.assertNotCancelled("set-iteration");

        return safeNext();
    }

    @Nullable
    protected abstract T safeNext();

    @Override
    public List<List<T>> asCrossjoinMaterializedTuples() {
        return OlapIterator.asCrossjoinMaterializedTuples(this);
    }
}
