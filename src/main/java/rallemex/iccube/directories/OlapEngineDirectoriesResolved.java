package rallemex.iccube.directories;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * The directories used by the OLAP engine, resolved according to the current context (i.e. the
 * cubes and offline directories of a tenant); built by {@link OlapDirectoriesResolved}.
 */
public class OlapEngineDirectoriesResolved {

  private final CdVFileSystem vfs;
  private final File tmpDirectory;
  private final File cubesDirectory;
  private final File schemaDataDirectory;
  private final File offlineDirectory;
  private final File pluginsDirectory;

  /**
   * Same directories as OlapEngineDirectories, but the cubes and offline ones are those of a
   * tenant; the arguments are not checked.
   */
  public OlapEngineDirectoriesResolved(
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

  /**
   * The file system is the same one whatever the tenant.
   */
  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getTmpDirectory() {
    return tmpDirectory;
  }

  public File getCubesDirectory() {
    return cubesDirectory;
  }

  public File getSchemaDataDirectory() {
    return schemaDataDirectory;
  }

  public File getOfflineDirectory() {
    return offlineDirectory;
  }

  public File getPluginsDirectory() {
    return pluginsDirectory;
  }
}
