/*
 * Immutable hierarchy metadata attached to a column's axis info: display caption, name, unique
 * name, an optional member type and an optional default member.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableColumnHierarchyInfo {
    private final String caption;
    private final String name;
    private final String uniqueName;
    /**
     * Null means no member type; the axis info reads this only when it has no level, and the
     * pretty printer then shows an empty "KT: " header.
     */
    private final @Nullable OlapResMdxTidyMaterializedTableMemberType type;
    private final @Nullable OlapResMdxTidyMaterializedTableMemberInfo defaultMember;


    public OlapResMdxTidyMaterializedTableColumnHierarchyInfo(String caption, String name, String uniqueName,
                                                              @Nullable OlapResMdxTidyMaterializedTableMemberType type,
                                                              @Nullable OlapResMdxTidyMaterializedTableMemberInfo defaultMember) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.type = type;
        this.defaultMember = defaultMember;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public String toString() {
        // Prints the plain name, not the unique name or the caption.
        return name;
    }

    public @Nullable OlapResMdxTidyMaterializedTableMemberType getType() {
        return type;
    }
}
