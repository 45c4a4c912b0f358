/*
 * Describes one axis of a debug tidy table: its number, an optional role, flags and counts, and a
 * list that maps each row to a tuple index. toString prints the axis number, followed by a colon
 * and the role when a role is set.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public class OlapResMdxTidyMaterializedTableAxis {
    private final boolean      asColumns;
    private final int          axis;
    @Nullable
    private final String       role;
    private final int          hierarchyCount;
    private final int          length;
    private final boolean      hasNonEmpty;
    private final List<Integer> content;

    public OlapResMdxTidyMaterializedTableAxis(final boolean asColumns, final int axis, @Nullable final String role,
                                               final int hierarchyCount, final int length, final boolean hasNonEmpty,
                                               final List<Integer> content) {
        this.asColumns = asColumns;
        this.axis = axis;
        this.role = role;
        this.hierarchyCount = hierarchyCount;
        this.length = length;
        this.hasNonEmpty = hasNonEmpty;
        this.content = content;
    }

    @Override
    public String toString() {
        return axis + (role != null ? ":" + role : "");
    }

    /**
     * The row count is the size of the content list, not the length field.
     */
    public int getRowCount() {
        return content.size();
    }

    /**
     * rowIndex must lie between 0 and getRowCount() minus 1. Example: content [4, 1] gives tuple 1
     * for row 1. Unboxing a null entry would throw a NullPointerException.
     */
    public int getTupleIndex(final int rowIndex) {
        return (int) content.get(rowIndex);
    }

}
