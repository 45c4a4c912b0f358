package rallemex.common.fs;

import rallemex.common.fs.revision.CdVFileRevAction;
import rallemex.common.fs.revision.CdVFileRevHelper;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.utils.CdPathEscapeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * The file system used by the server for its own files: every write, move, temporary file and
 * backup directory goes through it. Files are written to a temporary sibling first and then
 * moved in place, and temporary names end with TMP_EXTENSION so that listings can skip them.
 */
public class CdVFileSystem {

  public static final Logger LOGGER = Logger.getLogger("icCube.vfs");

  /**
   * Extension of the temporary files and directories, e.g. "cubes-5f0c...-9a1e.tmp".
   */
  public static final String TMP_EXTENSION = ".tmp";

  /**
   * The helper calls back into this file system.
   */
  private final CdVFileSystemHelper helper = new CdVFileSystemHelper(this);

  public CdVFileSystem() {
  }

  // ---------------------------------------------------------------------------------------------
  // Names and paths
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the directory, or throws when it is not an existing directory.
   */
  public static File assertDirectory(String name, File directory) {
    // A missing path and a plain file both throw.
    if (!directory.isDirectory()) {
      throw new RuntimeException("missing " + name + " directory [" + directory.getAbsolutePath() + "]");
    }
    return directory;
  }

  /**
   * Escapes a name (schema, cube, column, ...) into a valid file name.
   */
  public static String toFileName(String name) {
    return CdPathEscapeUtils.escapeFileName(name);
  }

  /**
   * Returns the path of the file relative to the base directory, e.g. "a/b.txt" for "/x/a/b.txt"
   * in "/x".
   */
  public static File toRelativePath(File base, File file) {
    // Normalizing drops "." and "..", so "/x/a/../b.txt" gives "b.txt". A file outside base gives
    // a path such as "../y/c".
    final Path basePath = base.getAbsoluteFile().toPath().normalize();
    final Path filePath = file.getAbsoluteFile().toPath().normalize();
    return basePath.relativize(filePath).toFile();
  }

  public static boolean isRevFolder(File file) {
    return CdVFileRevHelper.isRevFolder(file);
  }

  /**
   * True for the temporary files and directories created by this file system.
   */
  public static boolean isTemporary(Path path) {
    final Path name = path.getFileName();
    // A root path has no file name and is never temporary.
    return name != null && name.toString().endsWith(TMP_EXTENSION);
  }

  // ---------------------------------------------------------------------------------------------
  // Startup
  // ---------------------------------------------------------------------------------------------

  /**
   * Creates the directory (and its missing parents); returns true if it was created here.
   */
  public boolean validateDirectoryOnStartup(File directory) throws IOException {
    // Returns false when the directory already exists. A plain file of that name makes
    // createDirectories throw.
    if (directory.isDirectory()) {
      return false;
    }
    Files.createDirectories(directory.toPath());
    return true;
  }

  /**
   * Copies an install file into a freshly created directory; an existing target is not replaced.
   */
  public void copyForDirectoryInitOnStartup(File from, File to) throws IOException {
    // No REPLACE_EXISTING, so an existing target throws FileAlreadyExistsException.
    Files.copy(from.toPath(), to.toPath());
  }

  // ---------------------------------------------------------------------------------------------
  // Reading
  // ---------------------------------------------------------------------------------------------

  public boolean exists(File file) {
    return file.exists();
  }

  public boolean isEmpty(File directory) throws IOException {
    // A path that is not a directory throws. The stream is closed after one look.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath())) {
      return !stream.iterator().hasNext();
    }
  }

  /**
   * Size of a file, or of a directory with all its content.
   */
  public long getSize(File file) {
    return FileUtils.sizeOf(file);
  }

  public List<String> readAllLines(File file) throws IOException {
    return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
  }

  /**
   * The caller owns the stream and must close it.
   */
  public InputStream createInputStream(File file) throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }

  public DirectoryStream<Path> createDirectoryStream(File directory, DirectoryStream.Filter<? super Path> filter) throws IOException {
    // The caller must close the stream; it holds an open directory handle.
    return Files.newDirectoryStream(directory.toPath(), filter);
  }

  /**
   * Passes the entries of the directory accepted by the filter to the action, without going into
   * sub-directories.
   */
  public void forEachFile(File directory, DirectoryStream.Filter<? super Path> filter, Consumer<CdVFilePath> action) throws IOException {
    // The stream is closed even when the action throws.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath(), filter)) {
      for (final Path entry : stream) {
        action.accept(new CdVFilePath(this, entry));
      }
    }
  }

  /**
   * Same as forEachFile, going into the accepted sub-directories after passing them to the action.
   */
  public void forEachFileRecursive(File directory, DirectoryStream.Filter<? super Path> filter, Consumer<CdVFilePath> action) throws IOException {
    helper.forEachFileRecursive(directory.toPath(), filter, action);
  }

  // ---------------------------------------------------------------------------------------------
  // Writing
  // ---------------------------------------------------------------------------------------------

  public boolean mkdir(File directory) {
    // The parent must exist. Returns false when the directory already exists.
    return directory.mkdir();
  }

  /**
   * Deletes a file or a directory with its content; returns false when nothing was deleted.
   */
  public boolean delete(File file) {
    return FileUtils.deleteQuietly(file);
  }

  /**
   * Deletes the content of the directory and keeps the directory; failures are logged.
   */
  public void empty(File directory) {
    try {
      // A missing path or a plain file is logged, not thrown.
      FileUtils.cleanDirectory(directory);
    } catch (IOException | IllegalArgumentException ex) {
      LOGGER.warn("[vfs] could not empty the directory : " + directory.getAbsolutePath(), ex);
    }
  }

  /**
   * Writes the content to a temporary sibling and then moves it over the target, so that the
   * target is never seen half-written.
   */
  public void saveFile(File target, InputStream content) throws IOException {
    // The temporary file is a sibling, so the move stays on one file store where a rename can be
    // atomic.
    final Path tmp = helper.createTmpFileAsSibling(target.toPath());
    try {
      // The content is read to its end but not closed here; the caller owns it.
      Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
      try {
        Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException ex) {
        // Falls back to a plain replace where the file store cannot move atomically.
        Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      // Removes the temporary file when the copy or move failed. After a successful move it no
      // longer exists, and this does nothing.
      Files.deleteIfExists(tmp);
    }
  }

  /**
   * Saves the file and keeps its previous content as a new revision.
   */
  public void saveOrUpdateWithRevision(CdVFileRevHelperConf configuration, File file, InputStream content, CdVFileRevAction action) throws IOException {
    new CdVFileRevHelper(this, configuration).saveOrUpdate(file, content, action);
  }

  /**
   * Fails when the target already exists.
   */
  public void moveFile(File source, File target) throws IOException {
    // Throws instead of replacing when the target exists.
    FileUtils.moveFile(source, target);
  }

  /**
   * Fails when the target already exists.
   */
  public void moveDirectory(File source, File target) throws IOException {
    FileUtils.moveDirectory(source, target);
  }

  public void zip(CdZipOptions options, File zip, File... sources) throws IOException {
    helper.zip(options, zip, sources);
  }

  /**
   * Unzips the supplied stream into the directory; entries that would land outside of it are
   * skipped.
   */
  public void uploadZip(File directory, CdVFileSupplier<InputStream> zip) throws IOException {
    // The supplier is called here, so the stream is closed even when unzipping fails.
    try (InputStream in = zip.get()) {
      helper.uploadZipFile(directory.toPath(), in);
    }
  }

  /**
   * Replaces the app directory with the content of the zip (only the entries accepted by the
   * filter). With backup, the current app is first moved into a new timestamp directory of
   * backups.
   */
  public void installWebDashboards(File app, File backups, File zip, Predicate<String> filter, boolean backup) throws IOException {
    // Unzipping into a sibling first keeps the current app untouched when the zip cannot be read.
    final Path tmp = helper.createTmpDirectoryAsSibling(app.toPath());
    try {
      helper.uploadZipFile(tmp, zip, filter);
      replaceWebDashboards(app, backups, tmp, backup);
    } finally {
      // After a successful install the temporary directory has been moved to app, so only a failed
      // install leaves something to delete.
      CdVFileSystemUtils.deleteQuietly(tmp.toFile());
    }
  }

  /**
   * Replaces the app directory with its copy saved in the given timestamp directory of backups;
   * the current app is backed up first.
   */
  public void installWebDashboardsFromBackup(File app, File backups, String timestamp) throws IOException {
    final File from = new File(new File(backups, timestamp), app.getName());
    // A timestamp such as "../x" would resolve outside backups. The normalized path must stay
    // inside it and be a directory.
    if (!from.toPath().normalize().startsWith(backups.toPath().normalize()) || !from.isDirectory()) {
      throw new FileNotFoundException("missing backup [" + timestamp + "] of : " + app.getName());
    }
    final Path tmp = helper.createTmpDirectoryAsSibling(app.toPath());
    try {
      // Copied, not moved, so the backup stays available for later restores.
      FileUtils.copyDirectory(from, tmp.toFile());
      replaceWebDashboards(app, backups, tmp, true);
    } finally {
      CdVFileSystemUtils.deleteQuietly(tmp.toFile());
    }
  }

  private void replaceWebDashboards(File app, File backups, Path content, boolean backup) throws IOException {
    // Both stay null when nothing is backed up.
    Path backupTimestamp = null;
    Path backupTimestampApp = null;
    // The old app must leave first: moveDirectory fails when its target exists.
    if (app.exists()) {
      if (backup) {
        Files.createDirectories(backups.toPath());
        backupTimestamp = helper.createDashboardsBackupDirectory(backups);
        backupTimestampApp = backupTimestamp.resolve(app.getName());
        FileUtils.moveDirectory(app, backupTimestampApp.toFile());
      } else {
        FileUtils.deleteDirectory(app);
      }
    }
    // Runs only once the app path is free.
    FileUtils.moveDirectory(content.toFile(), app);
    helper.gcDashboardBackup(backupTimestamp, backupTimestampApp);
  }

  // ---------------------------------------------------------------------------------------------
  // Temporary files and directories
  // ---------------------------------------------------------------------------------------------

  public File createTmpFile(CdVFileSystemTmpReason reason, File tmpDirectory) throws IOException {
    return helper.createTmpFile(tmpDirectory, reason.fileName, null).toFile();
  }

  public File createTmpDirectory(CdVFileSystemTmpReason reason, File where) throws IOException {
    return helper.createTmpDirectory(where, reason.fileName).toFile();
  }

  /**
   * The extension is given without its dot, e.g. "zip".
   */
  public File createTmpFileForDownload(File tmpDirectory, @Nullable String extension) throws IOException {
    return helper.createTmpFile(tmpDirectory, CdVFileSystemTmpReason.FILE_DOWNLOAD.fileName, extension).toFile();
  }

  public File createTmpFileForUpload(File tmpDirectory, @Nullable String extension) throws IOException {
    return helper.createTmpFile(tmpDirectory, CdVFileSystemTmpReason.FILE_UPLOAD.fileName, extension).toFile();
  }

  /**
   * Creates a new, empty revision file in the revisions directory of the target ("target" plus
   * revs).
   */
  public File createRevisionFile(File target, String revs) throws IOException {
    return helper.createRevisionFile(target, revs).toFile();
  }

  // ---------------------------------------------------------------------------------------------
  // Backups
  // ---------------------------------------------------------------------------------------------

  public File createSchemaBackupDirectory(File backupDirectory, String schema, String schemaFileName) throws IOException {
    return helper.createSchemaBackupDirectory(backupDirectory, schema, schemaFileName).toFile();
  }

  /**
   * Creates a new timestamp directory in the schema backup directory.
   */
  public File createSchemaBackupDirectory(File backupDirectory, String schema, String schemaFileName, Supplier<String> timestamp) throws IOException {
    return helper.createSchemaBackupDirectory(backupDirectory, schema, schemaFileName, timestamp).toFile();
  }

  public File createSchemaBackupTmpDirectoryForUpload(File backupDirectory, String fileName) throws IOException {
    return helper.createSchemaBackupTmpDirectoryForUpload(backupDirectory, fileName).toFile();
  }

  public File createSchemaBackupTmpDirectoryForIncrLoad(File backupDirectory, String schemaFileName, Supplier<String> timestamp) throws IOException {
    return helper.createSchemaBackupTmpDirectoryForIncrLoad(backupDirectory, schemaFileName, timestamp).toFile();
  }
}
