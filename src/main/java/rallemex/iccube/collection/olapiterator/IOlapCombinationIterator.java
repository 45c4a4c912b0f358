/*
 * Contract for stepping through combinations across several axes; next returns one array per step,
 * or null when finished.
 */
package rallemex.iccube.collection.olapiterator;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapCombinationIterator<T> {
    void reset();

    @Nullable
    T[] next();

    default int rowIndex() {
        return -1;
    }

    default boolean isTidyMaxRowCountReached() {
        return false;
    }

    @Nullable
    int[] Si();

    int axisCount();

    List<T> extractAxis(int axis);

    boolean isCombination();

}
