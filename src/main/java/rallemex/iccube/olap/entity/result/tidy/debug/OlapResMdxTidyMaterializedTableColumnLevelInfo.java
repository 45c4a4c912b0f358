/*
 * Immutable level metadata for a column's axis: caption, name, unique name, an optional member
 * type and an optional subtype. When the axis info holds a level, both type and subtype are taken
 * from here instead of from the hierarchy.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableColumnLevelInfo {
    private final String caption;
    private final String name;
    private final String uniqueName;
    private final @Nullable OlapResMdxTidyMaterializedTableMemberType type;
    /**
     * Null means no subtype, which the axis info and the pretty printer pass on as an empty value.
     */
    private final @Nullable OlapResMdxTidyMaterializedTableMemberSubType subType;

    public OlapResMdxTidyMaterializedTableColumnLevelInfo(String caption, String name, String uniqueName,
                                                          @Nullable OlapResMdxTidyMaterializedTableMemberType type,
                                                          @Nullable OlapResMdxTidyMaterializedTableMemberSubType subType) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.type = type;
        this.subType = subType;
    }

    public @Nullable OlapResMdxTidyMaterializedTableMemberType getType() {
        return type;
    }

    public @Nullable OlapResMdxTidyMaterializedTableMemberSubType getSubType() {
        return subType;
    }
}
