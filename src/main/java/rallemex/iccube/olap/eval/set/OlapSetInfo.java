/*
 * Carries a set's name with its optional tuple dimensionality and estimated size. The size is the
 * only mutable field, and either optional value may be null.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapSetInfo {
    public final String name;
    @Nullable
    public final OlapTupleDimensionality dimensionality;
    @Nullable
    public Long estimatedSize;

    public OlapSetInfo(String name, @Nullable OlapTupleDimensionality dimensionality, @Nullable Long estimatedSize) {
        this.name = name;
        this.dimensionality = dimensionality;
        this.estimatedSize = estimatedSize;
    }
}
