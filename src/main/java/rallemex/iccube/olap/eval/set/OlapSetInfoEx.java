/*
 * Carries a set's name, its dimensionality as an optional list of strings and an optional
 * estimated size. Only the size can change after construction.
 */
package rallemex.iccube.olap.eval.set;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSetInfoEx {
    public final String name;
    @Nullable
    public final List<String> dimensionality;
    @Nullable
    public Long estimatedSize;

    public OlapSetInfoEx(String name, @Nullable List<String> dimensionality, @Nullable Long estimatedSize) {
        this.name = name;
        this.dimensionality = dimensionality;
        this.estimatedSize = estimatedSize;
    }
}
