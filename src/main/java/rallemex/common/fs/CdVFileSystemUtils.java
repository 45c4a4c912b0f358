package rallemex.common.fs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

/**
 * File and directory helpers used beside the virtual file system.
 */
public abstract class CdVFileSystemUtils {

  private CdVFileSystemUtils() {
  }

  /**
   * Deletes a file or a directory with its content; returns false instead of throwing when it
   * could not be deleted.
   */
  public static boolean deleteQuietly(@Nullable File file) {
    // A null file returns false.
    return FileUtils.deleteQuietly(file);
  }

  /**
   * Deletes a directory with its content; a missing directory is not an error.
   */
  public static void deleteDirectory(File directory) throws IOException {
    FileUtils.deleteDirectory(directory);
  }

  /**
   * Copies the content of the source directory into the target one, creating it when missing.
   */
  public static void copyDirectory(File source, File target) throws IOException {
    // The source is left in place.
    FileUtils.copyDirectory(source, target);
  }
}
