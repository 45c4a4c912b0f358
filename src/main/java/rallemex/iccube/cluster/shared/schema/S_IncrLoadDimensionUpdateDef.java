/*
 * Fixed pairs of a hierarchy index and its highest member index, copied into parallel int arrays
 * and read by position.
 */
package rallemex.iccube.cluster.shared.schema;

import java.util.List;

public class S_IncrLoadDimensionUpdateDef {
    private final int size;
    private final int[] hierarchyIdx;
    private final int[] hierarchyMaxMemberIdx;

    /**
     * The second list must hold at least as many entries as the first. Any extra entries are
     * ignored, and a null entry fails when it is unboxed.
     */
    public S_IncrLoadDimensionUpdateDef(List<Integer> hierarchyIdx, List<Integer> hierarchyMaxMemberIdx) {
        this.size = hierarchyIdx.size();
        this.hierarchyIdx = new int[size];
        for(int ii=0; ii<size; ii++) {
            this.hierarchyIdx[ii] = hierarchyIdx.get(ii);
        }
        this.hierarchyMaxMemberIdx = new int[size];
        for(int ii=0; ii<size; ii++) {
            this.hierarchyMaxMemberIdx[ii] = hierarchyMaxMemberIdx.get(ii);
        }
    }

    public int size() {
        return size;
    }

    public int getHierarchyIdx(int idx) {
        return hierarchyIdx[idx];
    }

    public int getHierarchyMaxMemberIndex(int idx) {
        return hierarchyMaxMemberIdx[idx];
    }
}
