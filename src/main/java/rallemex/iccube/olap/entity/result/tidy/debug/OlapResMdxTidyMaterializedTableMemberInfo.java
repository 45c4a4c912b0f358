/*
 * Immutable member description holding name, caption, unique name and an optional key; the
 * hierarchy info uses it for its default member.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableMemberInfo {
    private final String caption;
    private final String name;
    private final String uniqueName;
    private final @Nullable Object key;

    /**
     * Takes name before caption, the reverse of the hierarchy and level info constructors.
     */
    public OlapResMdxTidyMaterializedTableMemberInfo(String name, String caption, String uniqueName, @Nullable Object key) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
