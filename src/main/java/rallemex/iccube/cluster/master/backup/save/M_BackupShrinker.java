/*
 * Compacts the partitions of a backup directory in two steps. A full pass builds a partition
 * manager and a compacter for one schema and directory, and keeps both. A later incremental pass
 * reuses them for a new activity timestamp, and it does nothing unless a full pass for the same
 * schema and directory has succeeded. The compacter's hit and miss counts are logged after each
 * pass.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;

//================================================================================================
@SuppressWarnings("CallToThreadDumpStack")
public class M_BackupShrinker {

  //------------------------------
  private M_RestorePartitionManager manager;
  /**
   * Both fields are set together by a full pass and cleared together when it fails; the
   * incremental pass depends on them.
   */
  private M_BackupCompacter.PartitionCompacter compacter;

  //------------------------------
  public M_BackupShrinker() {
    super();
  }

  //------------------------------
  public void performFullCompacting(
      final CdVFileSystem vfs,
      final String schemaName,
      final File backupDir
  )
      throws IOException {

    OlapLoggers.BACKUP.info("[backup] compacting partitions : full shrink [" + schemaName + "] [" + backupDir.getAbsolutePath() + "]");
    try {
      this.compacter = new M_BackupCompacter.PartitionCompacter(schemaName, backupDir);
      this.manager = new M_RestorePartitionManager(vfs, schemaName, S_RestoreMode.FULL, backupDir);
      // Each compacting partition found by the manager is passed to the compacter.
      this.manager.forEachCompactingPartitions(this.compacter);

      OlapLoggers.BACKUP.info("[backup] compacting partitions : full shrink [" + schemaName + "] [hit: " +
          CdStringUtils.formatNice(this.compacter.hit.get()) + " ] [miss: " +
          CdStringUtils.formatNice(this.compacter.miss.get()) + " ]"
      );

    } catch(final RuntimeException | IOException ex) {
      // Clearing the state makes a later incremental pass return early instead of running on a
      // half-built manager.
      this.manager = null;
      this.compacter = null;
      throw ex;
    }
  }

  //---------------------------------
  public void performIncrCompacting(
      final String schemaName,
      final File backupDir,
      final String timestamp
  )
      throws IOException {

    OlapLoggers.BACKUP.info("[backup] compacting partitions : incr. shrink");
    if(this.manager == null || this.compacter == null) {
      OlapLoggers.BACKUP.info("[backup] compacting partitions : incr. shrink not performed");
      return;
    }
    // Stops state from another schema or directory being reused; for example, a full pass on
    // schema "A" cannot feed an incremental pass on "B".
    if(!schemaName.equals(this.manager.getSchemaName()) || !backupDir.equals(this.manager.getRoot())) {
      OlapLoggers.BACKUP.info("[backup] compacting partitions : incr. shrink not performed [" + schemaName + "] [" + this.manager.getSchemaName() + "] [" + backupDir.getAbsolutePath() + "] [" + this.manager.getRoot().getAbsolutePath() + "]");
      return;
    }

    // Loads the metadata for this timestamp's activity into the existing manager before compacting
    // again.
    this.manager.parseMetaInformationForActivity(timestamp);
    this.manager.forEachCompactingPartitions(this.compacter);

    OlapLoggers.BACKUP.info("[backup] compacting partitions : incr. shrink [" + schemaName + "] [hit: " +
        CdStringUtils.formatNice(this.compacter.hit.get()) + " ] [miss: " +
        CdStringUtils.formatNice(this.compacter.miss.get()) + " ]"
    );
  }
}
//----------------------------
//----------------------------
