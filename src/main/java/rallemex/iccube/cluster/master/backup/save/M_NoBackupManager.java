/*
 * Implements the backup manager contract with no backups behind it. Queries answer with null,
 * empty lists, false or new empty delete results, and the save and lifecycle hooks do nothing.
 * Export and import throw IOException, while each restore step throws an IO_ERROR builder
 * exception; both carry a reason telling whether backups are just inactive or the manager could
 * not start. Both createBackupContext overloads return null. The file system and configuration are
 * kept only to answer their getters.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfo;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Backup manager used when backups are off (not licensed or not active) or when the backup
 * directory could not be locked (onError): it lists no backup and saves nothing; exporting,
 * importing and restoring fail.
 */
public class M_NoBackupManager implements M_BackupManager {
  private final CdVFileSystem vfs;
  private final OlapEngineBackupConfiguration configuration;
  /**
   * Chooses the wording of reason(): true when the real manager could not start, false when
   * backups are just inactive.
   */
  private final boolean onError;

  /**
   * onError is fixed at construction, so the reason reported never changes for this instance.
   */
  public M_NoBackupManager(CdVFileSystem vfs, OlapEngineBackupConfiguration configuration, boolean onError) {
    this.vfs = vfs;
    this.configuration = configuration;
    this.onError = onError;
  }

  /**
   * Shared by the IOException of export and import and by the builder exception of the restore
   * calls, so every failure names the same cause.
   */
  private String reason() {
    return onError ? "backup support disabled (backup manager could not be started)" : "backup not active";
  }

  /**
   * Builds a new exception on each call with the IO_ERROR code; the callers below throw it.
   */
  private OlapBuilderErrorException noBackup() {
    return new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, reason());
  }

  @Override
  public CdVFileSystem getVfs() {
    return vfs;
  }

  @Override
  public OlapEngineBackupConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * No threads or locks are held, so there is nothing to stop.
   */
  @Override
  public void shutdownNow() {
  }

  @Override
  @Nullable
  public String getLatestValidBackup(String schemaName) {
    // Null: the schema has no valid backup to restore from.
    return null;
  }

  @Override
  public List<M_BackupInfo> getBackupInfos(@Nullable String schemaName) {
    // Empty rather than null, so callers can iterate the result without a null check.
    return Collections.emptyList();
  }

  @Override
  public void forEachBackupName(Consumer<String> action) {
  }

  @Override
  public void forEachBackupInfoUI(Consumer<M_BackupInfoUI> action) {
  }

  @Override
  @Nullable
  public M_BackupDetailUI getBackupDetailUI(String schemaName, String timestamp) {
    return null;
  }

  @Override
  @Nullable
  public OlapFile getBackupFactoryFile(String schemaName, String timestamp) {
    return null;
  }

  @Override
  public boolean deleteBackup(String schemaName, String timestamp) {
    // False: there is no backup to remove.
    return false;
  }

  @Override
  public M_DeleteBackupInfos deleteBackups(String schemaName, String strTimestampsOrPattern) {
    // Returns a new empty result on each call, since nothing was deleted.
    return new M_DeleteBackupInfos();
  }

  @Override
  public M_DeleteBackupInfos cleanAllBackups() {
    return new M_DeleteBackupInfos();
  }

  @Override
  public File exportBackup(String schemaName, String timestamp) throws IOException {
    // Fails for any schema and timestamp, with the same reason as the restore calls.
    throw new IOException(reason());
  }

  @Override
  public void importBackup(String fileName, CdVFileSupplier<InputStream> inputSupplier) throws IOException {
    throw new IOException(reason());
  }

  /**
   * M_BackupContext.onBuildFinally calls this after a valid full load without backup history; here
   * it returns without doing anything.
   */
  @Override
  public void deletePrevBackups(M_BackupContext backupContext, String schemaName, String timestamp) {
  }

  /**
   * There is no backup to check; the restore itself reports that backups are off.
   */
  @Override
  public boolean isBackupWithPartitionHistory(String schemaName, String timestamp) {
    return true;
  }

  @Override
  @Nullable
  public M_BackupContext createBackupContext(OlapBuilderContext builderContext) {
    // Null tells the build that there is no backup to write.
    return null;
  }

  @Override
  @Nullable
  public M_BackupContext createBackupContext(OlapBuilderContext builderContext, File backupDir, S_BackupMode backupMode,
                                             IOlapEngineLoadSchemaParams loadSchemaParams) {
    // Same as the single-argument form, whatever directory, mode and load parameters are given.
    return null;
  }

  @Override
  public IOlapBuilderTableRowReader decorateTableReaderForSave(M_BackupContext backupContext, IOlapBuilderTableRowReader reader) {
    // Rows pass through unchanged; no saving decorator is added.
    return reader;
  }

  @Override
  public void setupUnloadPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager,
                                          M_FactsLocalPartition partition) {
  }

  @Override
  public void setupPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager,
                                    M_FactsLocalPartition partition) {
  }

  @Override
  public void saveBridges(M_BackupContext backupContext) {
  }

  @Override
  public void saveIncrLoadSavePoints(M_BackupContext context) {
  }

  @Override
  public void saveCubesUnresolvedRows(M_BackupContext context) {
  }

  @Override
  public void saveM2MsUnresolvedRows(M_BackupContext context) {
  }

  /**
   * The saved flag is ignored because no validity marker is written either way.
   */
  @Override
  public void onBackupFinally(M_BackupContext backupContext, OlapSchema schema, String timestamp, boolean saved) {
  }

  @Override
  public void backupScript(OlapSchema schema, String timestamp) {
  }

  @Override
  public File getSchemaFactoryFileForRestore(String schemaName, String timestamp) {
    // Every restore entry point from here down throws, so a restore fails at whichever of these
    // steps it calls first.
    throw noBackup();
  }

  @Override
  public M_RestoreContext onRestoreStarted(OlapBuilderContext builderContext, @Nullable File backupDir,
                                           @Nullable S_RestoreMode restoreMode, S_BackupMode backupMode, String timestamp) {
    throw noBackup();
  }

  @Override
  public void restoreBridges(M_RestoreContext restoreContext) {
    throw noBackup();
  }

  @Override
  public void restoreFacts(M_RestoreContext restoreContext, @Nullable List<OlapRegularCube> cubes) {
    throw noBackup();
  }

  @Override
  public void restoreFactsContent(M_RestoreContext restoreContext) {
    throw noBackup();
  }

  @Override
  public void restoreIncrLoadSavePoints(M_RestoreContext restoreContext, List<IOlapBuilderDataTableDef> tables) {
    throw noBackup();
  }

  @Override
  public void restoreCubesUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager unresolvedRowsManager,
                                         Collection<IOlapBuilderDataTableDef> tables) {
    throw noBackup();
  }

  @Override
  public void restoreM2MsUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager unresolvedRowsManager,
                                        List<IOlapBuilderDataTableDef> tables) {
    throw noBackup();
  }

  @Override
  public File[] restoreActivities(OlapSchema schema) {
    // Even listing activities fails here, unlike getBackupInfos, which answers with an empty list.
    throw noBackup();
  }
}
