package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shrinks a schema backup by deleting the saved content of the partitions that later loads or
 * unloads replaced.
 */
public abstract class M_BackupCompacter {
  /**
   * Only holds the nested compacter; never instantiated.
   */
  private M_BackupCompacter() {
  }

  /**
   * Deletes the fact and index files of the given partitions in the directory of the action that
   * saved them (the backup itself or one of its activities). hit counts the files deleted, miss the
   * files already gone or that could not be deleted.
   */
  public static class PartitionCompacter implements M_BackupPartitionCompacter {
    /**
     * Atomic, so concurrent calls update the counts without losing any.
     */
    public final AtomicLong hit = new AtomicLong();
    public final AtomicLong miss = new AtomicLong();

    private final String schemaName;
    private final File backupDir;

    public PartitionCompacter(String schemaName, File backupDir) {
      this.schemaName = schemaName;
      this.backupDir = backupDir;
    }

    /**
     * Called with the timestamp of the action, which names its directory.
     */
    @Override
    public void compactPartitions(String timestamp, List<M_RestorePartition> partitions) {
      // The backup's own timestamp is the name of its directory. Any other timestamp names an
      // activity under the activities directory.
      File dir = timestamp.equals(backupDir.getName()) ? backupDir : new File(new File(backupDir, S_BackupHelper.ACTIVITIES), timestamp);
      File facts = new File(dir, S_BackupHelper.FACTS);
      for (M_RestorePartition partition : partitions) {
        // Each partition has a facts file and an index file; each one counts as a separate hit or
        // miss.
        delete(new File(facts, partition.getID() + ".icc-facts"));
        delete(new File(facts, partition.getID() + ".icc-index"));
      }
    }

    private void delete(File file) {
      // A missing file and a failed delete both count as a miss. Neither stops the loop or throws.
      if (file.exists() && file.delete()) {
        hit.incrementAndGet();
      } else {
        miss.incrementAndGet();
        OlapLoggers.BACKUP_X.debug("[backup] compacting partitions [" + schemaName + "] : not deleted [" + file.getAbsolutePath() + "]");
      }
    }
  }
}
