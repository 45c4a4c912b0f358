/*
 * Immutable holder for the settings of a category hierarchy: a default member name, a pattern for
 * level names and an optional description.
 */
package rallemex.iccube.olap.entity.catmember;

import org.jetbrains.annotations.Nullable;

public class OlapCategoryHierarchyProperties {

    private final String defaultMemberName;
    private final String levelNamePattern;
    @Nullable
    private final String description;

    public OlapCategoryHierarchyProperties( final String defaultMemberName, final String levelNamePattern, @Nullable final String description ) {
        this.defaultMemberName = defaultMemberName;
        this.levelNamePattern = levelNamePattern;
        this.description = description;
    }

    public String getDefaultMemberName() {
        return this.defaultMemberName;
    }

    public String getLevelNamePattern() {
        return this.levelNamePattern;
    }

    @Nullable
    public String getHierarchyFolderName() {
        return null;
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

}
