/*
 * Housekeeper job that removes a whole backup directory. It logs the path before starting, and
 * logs a warning instead of throwing when the quiet delete returns false.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.housekeeper.M_HouseKeeperJob;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;

/**
 * Deletes one backup directory with all its content.
 */
public class M_BackupDeleteBackupJob implements M_HouseKeeperJob {
  private final File backup;

  public M_BackupDeleteBackupJob(File backup) {
    this.backup = backup;
  }

  @Override
  public void run() {
    OlapLoggers.BACKUP.info("[backup] deleting [" + backup.getAbsolutePath() + "]");
    if (!CdVFileSystemUtils.deleteQuietly(backup)) {
      OlapLoggers.BACKUP.warn("[backup] could not delete [" + backup.getAbsolutePath() + "]");
    }
  }

  @Override
  public String getInfoForError() {
    // Names the job by its target directory for error messages.
    return "delete backup [" + backup.getAbsolutePath() + "]";
  }
}
