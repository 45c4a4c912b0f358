/*
 * Resettable iterator over tuples or members that signals the end with null. It adds newInstance,
 * slow size and index access, shape queries, and crossjoin hooks whose defaults return null to opt
 * out. head wraps an instance from newInstance rather than this one, so the receiver's own
 * position is not used.
 */
package rallemex.iccube.collection;

import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public interface OlapIterator<T> extends IOlapIterator<T> {
    @Override
    void reset();

    @Override
    @Nullable
    T next();

    OlapIterator<T> newInstance();

    boolean _isEmpty();

    int _sizeSlow();

    @Nullable
    T _getSlow(int index);

    boolean isMemberIterator();

    boolean isMembersCrossjoin();

    @Nullable
    default OlapBaseIterator<T> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> decorator) {
        return null;
    }

    boolean isCacheUseless();

    @Nullable
    OlapTupleDimensionality getTupleDimensionality();

    long fastEstimatedSize();

    boolean mightHaveCalcMember();

    @Nullable
    List<OlapMember> tryExtractMeasures(OlapHierarchy measures);

    @Nullable
    default OlapIterator<T> fastCrossjoinForNonEmptyProcessing(OlapFastCrossjoinContext crossjoinContext) {
        return null;
    }

    boolean isCrossjoin();

    default OlapIterator<T> head(int count) {
        return OlapIteratorFactory.head(newInstance(), count);
    }

    /**
     * Materializes the whole iterator as a single list of tuples.
     */
    static <T> List<List<T>> asCrossjoinMaterializedTuples(OlapIterator<T> iterator) {
        // Resets first, so reading starts from the beginning even after partial use, and leaves
        // the iterator at its end. The single list is wrapped in an immutable singleton; e.g.
        // items a, b, c give [[a, b, c]].
        List<T> tuples = new ArrayList<>();
        iterator.reset();
        T tuple;
        while ((tuple = iterator.next()) != null)
            tuples.add(tuple);

        return Collections.singletonList(tuples);
    }

    List<List<T>> asCrossjoinMaterializedTuples();

    default void hackForNonEmptyX() {
    }

    default boolean isLevelMembers() {
        return false;
    }
}
