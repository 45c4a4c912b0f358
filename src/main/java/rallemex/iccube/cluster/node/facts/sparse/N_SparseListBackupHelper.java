package rallemex.iccube.cluster.node.facts.sparse;

import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the sparse lists of the former (concise) index backups: per hierarchy, -1 when absent,
 * else its size, its entry count and, per entry, its index, its word count and its words.
 */
public abstract class N_SparseListBackupHelper {
    private N_SparseListBackupHelper() {
    }

    /**
     * Null for an absent hierarchy; a cancel stops reading and leaves the list partly filled.
     */
    @Nullable
    public static N_SparseList restore(N_RestoreContext context, S_BackupInputStream in, String measureGroupName, String nameForStats) throws IOException {
        int sizeMax = in.readInt();
        // -1 marks an absent hierarchy, and no count or entries follow it.
        if (sizeMax == -1) {
            return null;
        }
        N_SparseList list = new N_SparseList(sizeMax);
        int count = in.readInt();
        OlapLoggers.BACKUP_X.debug("[backup] [" + measureGroupName + "] [" + nameForStats + "] restoring concise index [size:" + sizeMax + "] [entries:" + count + "]");
        // Cancel is checked between entries, so after a cancel the stream is left in the middle of
        // the list.
        for (int ii = 0; ii < count && !context.isCancelling(); ii++) {
            int index = in.readInt();
            // Each entry carries its own word count, so the entries may differ in length.
            int[] words = new int[in.readInt()];
            in.readInts(words);
            // An index outside [0, sizeMax[ throws IndexOutOfBoundsException.
            list.set(index, words);
        }
        return list;
    }
}
