/*
 * Reads backed-up per-hierarchy bitmap data and passes each stored member's word array to a
 * callback. The stream holds a debug flag, an optional length-prefixed hash, a hierarchy count,
 * and then one sparse list per hierarchy. The outer loop index becomes the hierarchy index and the
 * sparse list position becomes the member index.
 */
package rallemex.iccube.cluster.node.facts.concise;

import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseList;
import rallemex.iccube.cluster.node.facts.sparse.N_SparseListBackupHelper;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;

import java.io.IOException;

public abstract class N_FactPageConciseBitmapGutsContainer {
    private N_FactPageConciseBitmapGutsContainer() {
    }

    public static void restoreAndConvert(N_RestoreContext context, S_BackupInputStream in, N_MeasureGroup measureGroup, String nameForStats,
            N_FactPageConciseBitmapGuts cb) throws IOException {
        // When cancelling, nothing is read from the stream and the callback is never invoked.
        if (context.isCancelling()) {
            return;
        }
        boolean isDebug = in.readInt() != 0;
        if (isDebug) {
            // The hash is only read to move the stream past it, and its bytes are discarded.
            byte[] hash = new byte[in.readInt()];
            in.readBytes(hash);
        }
        int hierarchyCount = in.readInt();
        for (int hh = 0; hh < hierarchyCount; hh++) {
            N_SparseList hierarchy = N_SparseListBackupHelper.restore(context, in, measureGroup.getMeasureGroupName(), nameForStats);
            // A null list is skipped but still counts as a hierarchy, so later hierarchy indexes
            // stay aligned with the stream order.
            if (hierarchy != null) {
                for (int mm = 0; mm < hierarchy.getSizeMax(); mm++) {
                    int[] words = hierarchy.get(mm);
                    // Positions without words are absent members and are not reported.
                    if (words != null) {
                        cb.onGuts(hh, mm, words);
                    }
                }
            }
        }
    }
}
