package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.housekeeper.M_HouseKeeper;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * One backup being written while a schema is built: the directory it writes into (for a full
 * load the schema backup root itself, else an activity or an incremental load directory next to
 * it), what is saved at each step of the build, and the first error met. Once on error, nothing
 * more is written and the backup never gets its validity marker.
 */
public class M_BackupContext implements N_BackupContext {
  private final M_BackupManager backupManager;
  private final OlapBuilderContext context;
  private final S_BackupMode mode;
  private final File parentDir;
  private final File dir;
  /**
   * Starts at 0 and is taken with getAndIncrement, so concurrent callers never get the same id.
   */
  private final AtomicInteger nextPartitionBackupID = new AtomicInteger();

  /**
   * Volatile, so a flag set on one thread is seen when readers are decorated on another.
   */
  private volatile boolean factProcessing;
  private volatile boolean m2mProcessing;
  /**
   * Assumed true until the incremental load reports that it had no data.
   */
  private volatile boolean incrLoadWithData = true;

  /**
   * Written only under the setOnError lock but read without it; volatile makes the change visible
   * to those reads.
   */
  private volatile boolean onError;
  @Nullable
  private volatile String backupError;

  public M_BackupContext(M_BackupManager backupManager, OlapBuilderContext context, S_BackupMode mode, File parentDir, File dir) {
    this.backupManager = backupManager;
    this.context = context;
    this.mode = mode;
    this.parentDir = parentDir;
    this.dir = dir;
  }

  public OlapEngineBackupConfiguration getConfiguration() {
    return backupManager.getConfiguration();
  }

  public S_BackupMode getMode() {
    return mode;
  }

  public OlapSchema getSchema() {
    return context.getSchema();
  }

  public String getSchemaName() {
    return getSchema().getName();
  }

  @Override
  public boolean isCancelling() {
    return context.isCancelling();
  }

  public boolean isIncrLoad() {
    return mode == S_BackupMode.INCR_LOAD;
  }

  public boolean isContinueBackupOnLoadPartitionsOnError() {
    return context.isContinueBackupOnLoadPartitionsOnError();
  }

  public M_HouseKeeper getHouseKeeper() {
    return context.getRequestContext().getApplicationContext().getHouseKeeper();
  }

  /**
   * The schema backup root the directory belongs to.
   */
  public File getParentDir() {
    return parentDir;
  }

  public File getDir() {
    return dir;
  }

  public File getTablesDir() {
    return new File(dir, S_BackupHelper.TABLES);
  }

  public File getFactsDir() {
    return new File(dir, S_BackupHelper.FACTS);
  }

  public File getBridgesDir() {
    return new File(dir, S_BackupHelper.BRIDGE);
  }

  public File getSavePointsDir() {
    return new File(dir, S_BackupHelper.SAVE_POINTS);
  }

  public File getCubesUnresolvedRowsDir() {
    return new File(dir, S_BackupHelper.CUBES_UNRESOLVED_ROWS);
  }

  /**
   * Many-to-many unresolved rows share the m2ms directory, as for the restore.
   */
  public File getM2MsUnresolvedRowsDir() {
    return new File(dir, S_BackupHelper.M2M);
  }

  /**
   * Ids of the partitions saved in this backup, from 0.
   */
  public int getNextPartitionBackupID() {
    // Each call uses up an id (0, 1, 2, ...), so calling it only to look skips one.
    return nextPartitionBackupID.getAndIncrement();
  }

  public String getInfoForError() {
    // Meant to sit inside brackets the caller adds, giving "[name] [mode] [path]".
    return getSchemaName() + "] [" + mode + "] [" + dir.getAbsolutePath();
  }

  public boolean isOnError() {
    return onError;
  }

  /**
   * Only the first error is kept as the backup error.
   */
  public synchronized void setOnError(String message, @Nullable Throwable ex) {
    if (!onError) {
      // The exception message follows the given one, e.g. "msg : cause".
      backupError = ex != null ? message + " : " + ex.getMessage() : message;
      onError = true;
    }
  }

  @Nullable
  public String getBackupError() {
    return backupError;
  }

  public void setFactProcessing(boolean factProcessing) {
    this.factProcessing = factProcessing;
  }

  public void setForMany2ManyProcessing(boolean m2mProcessing) {
    this.m2mProcessing = m2mProcessing;
  }

  /**
   * Table rows are saved where the restore reads them again: the tables of a full load except
   * its facts (saved as fact pages) and the tables of an incremental load; never the
   * many-to-many tables (their bridges are saved). A restore reads no table partition, so one
   * cannot be backed up.
   */
  public IOlapBuilderTableRowReader decorateTableReaderForBackup(IOlapBuilderTableRowReader reader, boolean tablePartition) {
    // A full load saves rows only outside fact processing, and an incremental load always saves
    // them. Any other mode saves none.
    boolean saved = (mode == S_BackupMode.FULL_LOAD && !factProcessing) || mode == S_BackupMode.INCR_LOAD;
    // Many-to-many tables are never saved, whatever the mode.
    if (!saved || m2mProcessing) {
      return reader;
    }
    if (tablePartition) {
      // Marks the backup failed but still returns the plain reader, so the build itself goes on.
      setOnError("table partition [" + reader.getFullTableNameForEndUser() + "] not supported for backup [" + getInfoForError() + "]", null);
      return reader;
    }
    return backupManager.decorateTableReaderForSave(this, reader);
  }

  public void setupPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
    backupManager.setupPartitionForSave(this, measureGroup, partition);
  }

  public void setupUnloadPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
    backupManager.setupUnloadPartitionForSave(this, measureGroup, partition);
  }

  public void saveBridges() {
    backupManager.saveBridges(this);
  }

  /**
   * A phase I failure leaves nothing to back up.
   */
  public void onIncrLoadWithErrorPhaseI() {
    setOnError("incr. load error (phase I) [" + getInfoForError() + "]", null);
  }

  public void onIncrLoadWithoutData() {
    incrLoadWithData = false;
  }

  public boolean isIncrLoadWithData() {
    return incrLoadWithData;
  }

  public void onIncrLoadWithDataMoved() {
    OlapLoggers.BACKUP.info("[backup] incr. load backup moved to the activities [" + getInfoForError() + "]");
  }

  public void onLoadPartitionAdopted() {
    OlapLoggers.BACKUP.info("[backup] loaded partitions adopted [" + getInfoForError() + "]");
  }

  /**
   * Saves what the directory of this mode holds besides tables, facts and bridges: the incremental
   * load save points and the unresolved rows.
   */
  public void onBuildCompleted() {
    // Save points and cube unresolved rows are saved for the full, partition and measure group
    // loads. Many-to-many unresolved rows are saved only for full and incremental loads.
    if (mode == S_BackupMode.FULL_LOAD || mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.LOAD_MEASURE_GROUPS) {
      backupManager.saveIncrLoadSavePoints(this);
      backupManager.saveCubesUnresolvedRows(this);
    }
    if (mode == S_BackupMode.FULL_LOAD || mode == S_BackupMode.INCR_LOAD) {
      backupManager.saveM2MsUnresolvedRows(this);
    }
  }

  /**
   * Finalizes the backup, named after its directory; without backup history on the server, a
   * valid full-load backup then replaces the previous ones of the schema.
   */
  public void onBuildFinally(OlapSchema schema, boolean succeeded) {
    // The directory name is the backup timestamp.
    String timestamp = dir.getName();
    backupManager.onBackupFinally(this, schema, timestamp, succeeded);
    // onError is read after onBackupFinally, so an error raised while finalizing also keeps the
    // previous backups.
    if (!onError && mode == S_BackupMode.FULL_LOAD && !getConfiguration().isServerWithBackupHistory()) {
      try {
        backupManager.deletePrevBackups(this, schema.getName(), timestamp);
      } catch (IOException | RuntimeException ex) {
        OlapLoggers.BACKUP.error("[backup] could not delete the previous backups [" + getInfoForError() + "]", ex);
      }
    }
  }

  /**
   * Without partition history, the partitions that later loads and unloads replaced are deleted
   * from the backup, which is marked so that it is not restored as of its initial load. A
   * failure is logged: the backup stays valid, only bigger.
   */
  public void compact(String timestamp) {
    if (getConfiguration().isWithPartitionHistory()) {
      return;
    }
    OlapSchema schema = getSchema();
    try {
      // The marker is written before compacting, so it stays even when compacting fails.
      S_BackupHelper.setBackupWithNoPartitionHistory(parentDir);
      M_BackupShrinker shrinker = schema.getBackupShrinker();
      // A full load, or a schema with no shrinker yet, gets a new shrinker that compacts the whole
      // backup. The shrinker is kept on the schema so that later loads compact only their own
      // timestamp.
      if (mode == S_BackupMode.FULL_LOAD || shrinker == null) {
        shrinker = new M_BackupShrinker();
        shrinker.performFullCompacting(backupManager.getVfs(), schema.getName(), parentDir);
        schema.setBackupShrinker(shrinker);
      } else {
        shrinker.performIncrCompacting(schema.getName(), parentDir, timestamp);
      }
    } catch (IOException | RuntimeException ex) {
      OlapLoggers.BACKUP.error("[backup] could not compact the backup [" + getInfoForError() + "]", ex);
    }
  }

  /**
   * The failed backup directory is deleted in the background; unless the build was cancelled,
   * backups are disabled for the schema as its state may no longer match its backup.
   */
  public void cleanupOnError(File dir, boolean cancelling) {
    OlapLoggers.BACKUP.info("[backup] cleanup on error [" + getInfoForError() + "] [cancelling:" + cancelling + "]");
    // Deletes the given dir, which need not be this context's directory.
    getHouseKeeper().cleanup(new M_BackupDeleteBackupJob(dir));
    if (!cancelling) {
      getSchema().disableBackupOnError();
    }
  }
}
