/*
 * Maps each row index of a tidy result to the index of a tuple on a members axis, and tracks the
 * highest row index added. Writes and reads take LOCK. assertConsistency checks that rows 0 to
 * rowCount-1 each got a tuple.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.olap.entity.result.tidy.common.OlapResMdxTidyBuilderList;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyBuilderMembersAxis {

    private final Object LOCK = new Object();

    private final OlapResMdxTidyBuilderList<Integer> rowIndexToTupleIndex = new OlapResMdxTidyBuilderList<>();
    /**
     * Holds the highest row index seen, not a count; it is -1 when empty, so this value plus one
     * is the row count.
     */
    private int rowIndexToTupleIndexSize = -1;

    @Nullable
    public Integer getTupleIndex(int rowIndex) {
        synchronized (LOCK) {
            return rowIndexToTupleIndex.getItem(rowIndex);
        }
    }

    public int getRowIndexToTupleIndexSize() {
        synchronized (LOCK) {
            return rowIndexToTupleIndexSize;
        }
    }

    public void addTuple(int rowIndex, int tupleIndex) {
        synchronized (LOCK) {
            rowIndexToTupleIndex.addItem(rowIndex, tupleIndex);
            // Example: adding rows 0, 2 and then 1 leaves the value at 2.
            rowIndexToTupleIndexSize = Math.max(rowIndexToTupleIndexSize, rowIndex);
        }
    }

    void assertConsistency(int rowCount) {
        synchronized (LOCK) {
            final int rowIndexCount = rowIndexToTupleIndexSize + 1;
            if (rowIndexCount != rowCount) {
                throw new RuntimeException("internal error: inconsistent members rowCount [" + rowIndexCount + "]["
                        + rowCount + "]");
            }
            // Catches gaps: rows 0 and 2 alone give a count of 3, but row 1 is null, so this
            // throws.
            for (int ii = 0; ii < rowIndexCount; ii++) {
                if (rowIndexToTupleIndex.getItem(ii) == null) {
                    throw new RuntimeException("internal error: inconsistent members rowIndexToTupleIndex [" + ii + "] null");
                }
            }
        }
    }

}
