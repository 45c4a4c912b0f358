/*
 * Immutable description of where a tidy-table column comes from: the axis number, an optional
 * role, the hierarchy position on that axis, and hierarchy metadata plus optional level metadata.
 * The column's member type and subtype are resolved from these, preferring the level whenever one
 * is present.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableColumnAxisInfo {
    private final int axis;
    private final @Nullable String role;
    private final int hierarchyIdx;
    private final OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo;
    private final @Nullable OlapResMdxTidyMaterializedTableColumnLevelInfo levelInfo;

    public OlapResMdxTidyMaterializedTableColumnAxisInfo(int axis, @Nullable String role, int hierarchyIdx, OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo, @Nullable OlapResMdxTidyMaterializedTableColumnLevelInfo levelInfo) {
        this.axis = axis;
        this.role = role;
        this.hierarchyIdx = hierarchyIdx;
        this.hierarchyInfo = hierarchyInfo;
        this.levelInfo = levelInfo;
    }

    public int getAxis() {
        return axis;
    }

    public String getRole() {
        return role;
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    public OlapResMdxTidyMaterializedTableColumnHierarchyInfo getHierarchyInfo() {
        return hierarchyInfo;
    }

    public @Nullable OlapResMdxTidyMaterializedTableColumnLevelInfo getLevelInfo() {
        return levelInfo;
    }

    /**
     * The level's type wins whenever a level is set, even if that type is null; the hierarchy's
     * type is used only when no level is present.
     */
    public OlapResMdxTidyMaterializedTableMemberType getType() {
        return levelInfo != null
                ? levelInfo.getType()
                : hierarchyInfo.getType();
    }

    /**
     * Only a level carries a subtype, so a column with no level always yields null here.
     */
    public @Nullable OlapResMdxTidyMaterializedTableMemberSubType getSubType() {
        return levelInfo != null
                ? levelInfo.getSubType()
                : null;
    }

}
