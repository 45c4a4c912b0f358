package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Maps source items to new items; transform() can drop an item by returning null and stop() can
 * end the iteration early.
 */
public interface IOlapIteratorTransform<T, V> {
    boolean isTransformingDimensionality();

    /**
     * The default returns null; implementations that change dimensionality report the resulting
     * one here.
     */
    default OlapTupleDimensionality getTupleDimensionality(@Nullable OlapTupleDimensionality source) {
        return null;
    }

    /**
     * Estimated size after the transform, given the estimated size of the source.
     */
    long fastEstimatedSize(long source);

    void reset();

    /**
     * @return true to stop
     */
    boolean stop(T obj);

    /**
     * @return null when item should be ignored.
     */
    @Nullable
    V transform(T obj);

    /**
     * NOT SYNCHRONIZED
     */
    IOlapIteratorTransform<T, V> newInstance();
}
