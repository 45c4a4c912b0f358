/*
 * Base color source whose lifecycle is onProcessingStarted, addColor calls, onProcessingDone, then
 * getColor; here each step does nothing and getColor gives null.
 */
package rallemex.iccube.olap.schema.colors;

import rallemex.iccube.olap.entity.result.model.IMember;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSchemaColors {
    public void onProcessingStarted() {

    }

    public void addColor(@Nullable Comparable color, @Nullable Comparable name, @Nullable Comparable level, @Nullable Comparable hierarchy, @Nullable Comparable dimension, @Nullable Comparable uniqueName) {

    }

    @Nullable
    public String getColor(IMember member) {
        return null;
    }

    public void onProcessingDone() {

    }
}
