package rallemex.common.fs;

import java.nio.file.Path;

/**
 * A path met while walking a directory of the virtual file system.
 */
public class CdVFilePath {

  public final CdVFileSystem vfs;

  public final Path path;

  /**
   * Keeps the file system that found the path so actions can use it.
   */
  public CdVFilePath(CdVFileSystem vfs, Path path) {
    this.vfs = vfs;
    this.path = path;
  }
}
