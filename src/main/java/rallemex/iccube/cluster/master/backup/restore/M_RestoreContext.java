/*
 * Holds the state of one restore run (backup format version, backup manager, build context, mode
 * and backup directory) and hands it to the backup manager's restore steps. Each restore method
 * passes this object back to M_BackupManager, which reads directories, configuration, loggers and
 * the schema through it. Directory getters derive fixed subfolders of dir. getRestoringPartitions
 * uses dir's name as the timestamp key into the schema's partition manager.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class M_RestoreContext implements N_RestoreContext {
  /**
   * Only the values 0 and 1 are tested by isVersion0 and isVersion1; any other value makes both
   * return false.
   */
  private final int backupVersion;
  private final M_BackupManager backupManager;
  //-----------------------
  private final OlapBuilderContext context;
  private final S_BackupMode mode;
  private final File dir;

  public M_RestoreContext(int backupVersion, M_BackupManager backupManager, OlapBuilderContext context, S_BackupMode mode, File dir) {
    this.backupVersion = backupVersion;
    this.backupManager = backupManager;
    this.context = context;
    this.mode = mode;
    this.dir = dir;
  }

  @Override
  public boolean isVersion0() {
    return backupVersion == 0;
  }

  @Override
  public boolean isVersion1() {
    return backupVersion == 1;
  }

  public OlapEngineBackupConfiguration getConfiguration() {
    return backupManager.getConfiguration();
  }

  public OlapBuilderContext getBuildContext() {
    return context;
  }

  public IOlapContextLoggers getLoggers() {
    return context.getLoggers();
  }

  @Override
  public boolean isCancelling() {
    return context.isCancelling();
  }

  @Override
  public OlapFileCleaner getFileCleaner() {
    return context.getFileCleaner();
  }

  public S_BackupMode getMode() {
    return mode;
  }

  /**
   * The schema is read from the build context on every call, so it always reflects the context's
   * current schema.
   */
  public OlapSchema getSchema() {
    OlapSchema schema = getBuildContext().getSchema();
    return schema;
  }

  public String getSchemaName() {
    OlapSchema schema = getSchema();
    return schema.getName();
  }

  public File getDir() {
    return dir;
  }

  /**
   * Each call builds a new File under dir without checking that it exists, for example dir/tables;
   * the same pattern holds for the other fixed subfolders.
   */
  public File getTablesDir() {
    return new File(dir, "tables");
  }

  public File getM2MsDir() {
    return new File(dir, "m2ms");
  }

  public File getBridgesDir() {
    return new File(dir, "bridges");
  }

  public File getFactsDir() {
    return new File(dir, "facts");
  }

  public File getSavePointsDir() {
    return new File(dir, "save-points");
  }

  public File getCubesUnresolvedRowsDir() {
    return new File(dir, "unresolved-rows");
  }

  /**
   * Many-to-many unresolved rows share the m2ms directory instead of having a folder of their own.
   */
  public File getM2MsUnresolvedRowsDir() {
    return getM2MsDir();
  }

  /**
   * Partitioned tables are rejected with a RuntimeException, so a reader is only ever built for a
   * table without partitions.
   */
  public M_RestoreRowReader createRowReaderForRestore(OlapBuilderBaseDataTable table, boolean tablePartition) {
    if (tablePartition) {
      throw new RuntimeException("internal error: table [" + table.getName() + "] with partition not supported");
    }
    return new M_RestoreRowReader(backupManager, this, table);
  }

  /**
   * The backup directory's name serves as the timestamp under which the partition manager grouped
   * its histories; a name it never registered yields an empty list.
   */
  public List<M_RestorePartition> getRestoringPartitions() {
    OlapSchema schema = context.getSchema();
    M_RestorePartitionManager restoringPartitionManager = schema.getRestoringPartitionManager();
    List<M_RestorePartition> partitions = restoringPartitionManager.getRestoringPartitions(dir.getName());
    return partitions;
  }

  /**
   * Each restore step delegates to the backup manager with this context, so the manager resolves
   * directories and settings through the getters above.
   */
  public void restoreBridges() {
    backupManager.restoreBridges(this);
  }

  public void restoreFacts(@Nullable List<OlapRegularCube> cubes) {
    backupManager.restoreFacts(this, cubes);
  }

  public void restoreFactsContent() {
    backupManager.restoreFactsContent(this);
  }

  public void restoreIncrLoadSavePoints(List<IOlapBuilderDataTableDef> allTables) {
    backupManager.restoreIncrLoadSavePoints(this, allTables);
  }

  public void restoreCubesUnresolvedRows(@Nullable OlapUnresolvedRowsManager unresolvedRows, Collection<IOlapBuilderDataTableDef> factsTables) {
    backupManager.restoreCubesUnresolvedRows(this, unresolvedRows, factsTables);
  }

  public void restoreM2MsUnresolvedRows(@Nullable OlapUnresolvedRowsManager unresolvedRows, List<IOlapBuilderDataTableDef> factsTables) {
    backupManager.restoreM2MsUnresolvedRows(this, unresolvedRows, factsTables);
  }
}
