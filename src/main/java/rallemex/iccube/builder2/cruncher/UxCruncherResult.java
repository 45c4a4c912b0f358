/*
 * Carries the two optional outcomes of a crunch, a flat report and a hierarchical report; either
 * may be null.
 */
package rallemex.iccube.builder2.cruncher;

import org.jetbrains.annotations.Nullable;

public class UxCruncherResult {
    @Nullable
    public final UxCruncherFlatReport distincts;
    @Nullable
    public final UxCruncherHierarchicalReport relations;

    public UxCruncherResult(@Nullable UxCruncherFlatReport distincts, @Nullable UxCruncherHierarchicalReport relations) {
        this.distincts = distincts;
        this.relations = relations;
    }
}
