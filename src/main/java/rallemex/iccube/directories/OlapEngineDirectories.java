/*
 * Holds the server-wide directories the OLAP engine needs, together with the virtual file system.
 * Each value is set once by the constructor and is only read back through the getters.
 */
package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * The directories used by the OLAP engine (regardless of any tenant). See
 * {@link OlapEngineDirectoriesResolved} for the directories resolved for a tenant.
 */
public class OlapEngineDirectories {

  private final CdVFileSystem vfs;
  private final File tmpDirectory;
  private final File cubesDirectory;
  private final File schemaDataDirectory;
  private final File offlineDirectory;
  /**
   * When built through OlapDirectories, this is the runtime's installed plugins directory.
   */
  private final File pluginsDirectory;

  /**
   * All five directory arguments are Files, so a swapped order still compiles;
   * asOlapEngineDirectories passes them in this declared order, and nothing here checks for null.
   */
  public OlapEngineDirectories(
      CdVFileSystem vfs,
      File tmpDirectory,
      File cubesDirectory,
      File schemaDataDirectory,
      File offlineDirectory,
      File pluginsDirectory) {
    this.vfs = vfs;
    this.tmpDirectory = tmpDirectory;
    this.cubesDirectory = cubesDirectory;
    this.schemaDataDirectory = schemaDataDirectory;
    this.offlineDirectory = offlineDirectory;
    this.pluginsDirectory = pluginsDirectory;
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getTmpDirectory__() {
    return tmpDirectory;
  }

  public File getCubesDirectory__() {
    return cubesDirectory;
  }

  public File getSchemaDataDirectory__() {
    return schemaDataDirectory;
  }

  public File getOfflineDirectory__() {
    return offlineDirectory;
  }

  public File getPluginsDirectory__() {
    return pluginsDirectory;
  }
}
