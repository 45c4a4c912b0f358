package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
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
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

//========================================
public interface M_BackupManager {

  //----------------------------
  CdVFileSystem getVfs();

  //----------------------------
  OlapEngineBackupConfiguration getConfiguration();

  //----------------------------
  void shutdownNow();

  //----------------------------
  @Nullable
  String getLatestValidBackup(
      final String schemaName
  );

  //----------------------------
  List<M_BackupInfo> getBackupInfos(
      @Nullable final String schemaName
  );

  //----------------------------
  void forEachBackupName(
      final Consumer<String> action
  );

  //----------------------------
  void forEachBackupInfoUI(
      final Consumer<M_BackupInfoUI> action
  );

  //----------------------------
  @Nullable
  M_BackupDetailUI getBackupDetailUI(
      final String schemaName,
      final String timestamp
  );

  //----------------------------
  @Nullable
  OlapFile getBackupFactoryFile(
      final String schemaName,
      final String timestamp
  );

  //----------------------------
  boolean deleteBackup(
      final String schemaName,
      final String timestamp
  );

  //----------------------------
  M_DeleteBackupInfos deleteBackups(
      final String schemaName,
      final String strTimestampsOrPattern
  );

  //----------------------------
  M_DeleteBackupInfos cleanAllBackups();

  //----------------------------
  File exportBackup(
      final String schemaName,
      final String timestamp
  )
      throws IOException;

  //----------------------------
  void importBackup(
      final String fileName,
      final CdVFileSupplier<InputStream> inputSupplier
  )
      throws IOException;

  //----------------------------
  void deletePrevBackups(
      final M_BackupContext backupContext,
      final String schemaName,
      final String timestamp
  )
      throws IOException;

  //----------------------------
  boolean isBackupWithPartitionHistory(
      final String schemaName,
      final String timestamp
  );

  //----------------------------
  @Nullable
  M_BackupContext createBackupContext(
      final OlapBuilderContext builderContext
  );

  //----------------------------
  @Nullable
  M_BackupContext createBackupContext(
      final OlapBuilderContext builderContext,
      final File backupDir,
      final S_BackupMode backupMode,
      final IOlapEngineLoadSchemaParams loadSchemaParams
  );

  //----------------------------
  IOlapBuilderTableRowReader decorateTableReaderForSave(
      final M_BackupContext backupContext,
      final IOlapBuilderTableRowReader reader
  );

  //----------------------------
  void setupUnloadPartitionForSave(
      final M_BackupContext backupContext,
      final M_FactsLocalMeasureGroupManager measureGroupManager,
      final M_FactsLocalPartition partition
  );

  //----------------------------
  void setupPartitionForSave(
      final M_BackupContext backupContext,
      final M_FactsLocalMeasureGroupManager measureGroupManager,
      final M_FactsLocalPartition partition
  );

  //----------------------------
  void saveBridges(
      final M_BackupContext backupContext
  );

  //----------------------------
  void saveIncrLoadSavePoints(
      final M_BackupContext context
  );

  //----------------------------
  void saveCubesUnresolvedRows(
      final M_BackupContext context
  );

  //----------------------------
  void saveM2MsUnresolvedRows(
      final M_BackupContext context
  );

  //----------------------------
  void onBackupFinally(
      M_BackupContext backupContext,
      OlapSchema schema,
      String timestamp,
      boolean saved
  );

  //----------------------------
  void backupScript(
      OlapSchema schema,
      String timestamp
  );

  //----------------------------
  File getSchemaFactoryFileForRestore(
      final String schemaName,
      final String timestamp
  );

  //----------------------------
  M_RestoreContext onRestoreStarted(
      final OlapBuilderContext builderContext,
      @Nullable final File backupDir,
      @Nullable final S_RestoreMode restoreMode,
      final S_BackupMode backupMode,
      final String timestamp
  );

  //----------------------------
  void restoreBridges(
      final M_RestoreContext restoreContext
  );

  //----------------------------
  void restoreFacts(
      final M_RestoreContext restoreContext,
      final @Nullable List<OlapRegularCube> cubes
  );

  //----------------------------
  void restoreFactsContent(
      final M_RestoreContext restoreContext
  );

  //----------------------------
  void restoreIncrLoadSavePoints(
      final M_RestoreContext restoreContext,
      final List<IOlapBuilderDataTableDef> tables
  );

  //----------------------------
  void restoreCubesUnresolvedRows(
      final M_RestoreContext restoreContext,
      @Nullable final OlapUnresolvedRowsManager unresolvedRowsManager,
      final Collection<IOlapBuilderDataTableDef> tables
  );

  //----------------------------
  void restoreM2MsUnresolvedRows(
      final M_RestoreContext restoreContext,
      @Nullable final OlapUnresolvedRowsManager unresolvedRowsManager,
      final List<IOlapBuilderDataTableDef> tables
  );

  //----------------------------
  File[] restoreActivities(
      final OlapSchema schema
  );
}
//----------------------------
//----------------------------
