/*
 * Supplies the parameters shared by commands that unload part of a named schema. Subclasses supply
 * getMode and the command name. Restore details are not set by the constructors: they arrive later
 * through setRestoreTimestamp and setRestoringSchema. The schema name is saved as an "s:" line,
 * and subclasses append their own lines after it.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEngineUnloadEntityParams extends OlapEngineAbstractLoadParams {

  // default params
  protected String schemaName;
  // optional restore params to restore from (may be null in normal mode)
  @Nullable
  private String restoreTimestamp;
  @Nullable
  private OlapSchema restoringSchema;

  /**
   * This no-argument form leaves the statement null and both wait and cancel values at -1.
   * schemaName stays unset until doRestore reads it back.
   */
  protected OlapEngineUnloadEntityParams() {
    super(null, false, -1, -1);
  }

  // serialize constructor
  public OlapEngineUnloadEntityParams(String xmlaStatement, String schemaName, int waitS, int cancelS) {
    super(xmlaStatement, false, waitS, cancelS);
    this.schemaName = schemaName;
  }

  @Override
  @Nullable
  public File getSchemaFactoryFile() {
    return null; // not used for partitions unload command
  }

  @Override
  public boolean isExplicitFullLoad() {
    return false; // not used for partitions unload command
  }

  public abstract OlapBuilderContextMode getMode();

  @Override
  public OlapEngineOfflineMode getOfflineMode() {
    return OlapEngineOfflineMode.OFF;
  }

  @Override
  @Nullable
  public String getOfflineSnapshot() {
    return null;
  }

  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public boolean isRestoreActivated() {
    // Restore counts as active once a timestamp has been set, whether or not a restoring schema
    // was also supplied.
    return restoreTimestamp != null;
  }

  @Override
  @Nullable
  public String getRestoreTimestamp() {
    return restoreTimestamp;
  }

  public void setRestoreTimestamp(String restoreTimestamp) {
    this.restoreTimestamp = restoreTimestamp;
  }

  @Override
  @Nullable
  public OlapSchema getRestoringSchema() {
    return restoringSchema;
  }

  public void setRestoringSchema(OlapSchema restoringSchema) {
    this.restoringSchema = restoringSchema;
  }

  @Override
  protected void doSave(File file) throws IOException {
    // This line must come first in the file, because subclass doRestore overrides call this
    // doRestore before reading their own lines.
    S_BackupHelper.appendToFile(file, "s:" + schemaName + "\n");
  }

  @Override
  protected void doRestore(List<String> lines) throws IOException {
    // strip the "s:" prefix written by doSave
    String line = lines.remove(0);
    // The first line is removed from the list, so the list must be mutable and non-empty. A line
    // without the prefix is kept whole, for example "sales" stays "sales" while "s:sales" becomes
    // "sales".
    schemaName = line.startsWith("s:") ? line.substring(2) : line;
  }
}
