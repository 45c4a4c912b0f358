/*
 * Source that creates iterators over its items and reports their tuple dimensionality (null when
 * empty), a quick size estimate, and whether calculated members may appear.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public interface OlapIterable<T> {
    default boolean isNeutralElement() {
        return false;
    }

    OlapIterator<T> getIterator(boolean checkCancelled);

    @Nullable("if the list is empty")
    OlapTupleDimensionality getTupleDimensionality();

    long fastEstimatedSize();

    boolean mightHaveCalcMember();
}
