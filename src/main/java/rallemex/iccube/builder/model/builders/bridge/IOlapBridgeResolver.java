/*
 * Declares how a key is mapped through a bridge for a dimension; the cache hook by default hands
 * back the native key unchanged, and both may throw a row error.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import org.jetbrains.annotations.Nullable;

public interface IOlapBridgeResolver {
    Comparable getValues(OlapDimension dimension, Comparable key, boolean useUnknownMembers) throws OlapBuilderFactSolveRowError;

    @Nullable
    default Comparable getValuesForCache(Comparable nativeKeyValue, boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
        return nativeKeyValue;
    }
}
