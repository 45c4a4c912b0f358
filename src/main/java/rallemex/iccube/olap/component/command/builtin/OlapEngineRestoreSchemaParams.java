/*
 * Holds the parameters of a RESTORE_SCHEMA command, which reloads a whole schema from a backup
 * taken at a given timestamp. The constructor fixes every value, and the getters report a full
 * load with restore switched on and offline mode off. Only the schema name is carried, never an
 * OlapSchema object. The instance is never written to or read back from a save file: both doSave
 * and doRestore throw.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapEngineRestoreSchemaParams extends OlapEngineAbstractLoadParams {

  public static final String COMMAND_NAME = "RESTORE_SCHEMA";

  // initial input data from loading statement
  private final File schemaFactoryFile;
  private final String schema;
  private final String timestamp;
  private final S_RestoreMode mode;

  // final conso params data
  private final boolean backupOff;

  // serialize constructor
  public OlapEngineRestoreSchemaParams(boolean isInCluster,
                                       String xmlaStatement,
                                       File schemaFactoryFile,
                                       String schema,
                                       String timestamp,
                                       @Nullable String mode,
                                       boolean backupOff,
                                       int waitS,
                                       int cancelS) {
    super(xmlaStatement, false, waitS, cancelS);
    this.schemaFactoryFile = schemaFactoryFile;
    this.schema = schema;
    this.timestamp = timestamp;
    // A null mode falls back to the default restore mode. Otherwise the text is upper-cased and
    // matched against the enum constant names, so a value that matches no constant makes valueOf
    // throw IllegalArgumentException.
    this.mode = mode != null
        ? S_RestoreMode.valueOf(mode.toUpperCase())
        : S_RestoreMode.defaultMode();
    // In a cluster, backup is forced off and a warning is logged. For example, isInCluster=true
    // with backupOff=false stores true, while isInCluster=false stores the caller's value
    // unchanged.
    if (isInCluster && !backupOff) {
      OlapLoggers.BACKUP.warn("[backup] backup disabled (from restore params.) for schema " +
                                  "[" + schema + "] due to cluster mode");
      this.backupOff = true;
    } else {
      this.backupOff = backupOff;
    }
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public File getSchemaFactoryFile() {
    return schemaFactoryFile;
  }

  @Override
  public boolean isExplicitFullLoad() {
    // A schema restore always rebuilds the whole schema, so this never reports a partial load.
    return true;
  }

  @Override
  public boolean isRestoreActivated() {
    return true;
  }

  @Override
  public S_RestoreMode getRestoringMode() {
    return mode;
  }

  public boolean isBackupOff() {
    return backupOff;
  }

  @Override
  public String getRestoreTimestamp() {
    return timestamp;
  }

  @Override
  @Nullable
  public OlapSchema getRestoringSchema() {
    // not used for schema full load
    return null;
  }

  public String getRestoringSchemaName() {
    return schema;
  }

  @Override
  public OlapEngineOfflineMode getOfflineMode() {
    return OlapEngineOfflineMode.OFF;
  }

  @Override
  @Nullable
  public String getOfflineSnapshot() {
    return null;
  }

  @Override
  protected void doSave(File file) throws IOException {
    // These parameters are built only from the loading statement. Any attempt to persist them
    // through the base save path fails at once with an unchecked exception.
    throw new RuntimeException("internal error: inconsistent usage of loading parameters");
  }

  @Override
  protected void doRestore(List<String> lines) throws IOException {
    // Restoring from saved lines is rejected the same way as saving, so no partial state is ever
    // filled in.
    throw new RuntimeException("internal error: inconsistent usage of loading parameters");
  }
}
