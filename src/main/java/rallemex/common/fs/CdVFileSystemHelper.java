/*
 * Creates uniquely named temporary, backup and revision files and directories, unpacks uploaded
 * zip archives into a directory, and packs files or directory trees into zip archives. Each create
 * helper loops on createFileOrDirectory. When a name is taken it retries with a fresh random or
 * time-based name, and any other IOException ends the loop. Zipping walks trees with
 * forEachFileRecursive, while zipFile wraps IOExceptions in an unchecked exception that zip
 * unwraps.
 */
package rallemex.common.fs;

import rallemex.common.utils.CdMutableInt;
import rallemex.common.utils.CdSystemUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

class CdVFileSystemHelper {

  private final CdVFileSystem vfs;

  CdVFileSystemHelper(CdVFileSystem vfs) {
    this.vfs = vfs;
  }

  /**
   * Walks the tree depth first, calling action on each readable entry before descending into it.
   * The filter applies to directories too, so a rejected or unreadable directory is never entered.
   * The start directory itself is never passed to action.
   */
  void forEachFileRecursive(Path target, DirectoryStream.Filter<? super Path> filter, Consumer<CdVFilePath> action) throws IOException {
    final CdMutableInt count = new CdMutableInt(0);
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, filter)) {
      for (final Path entry : stream) {
        // The counter is local to each call, so the interrupt check runs on the 1st, 101st, 201st
        // and later entries of every directory separately.
        if ((count.value++ % 100) == 0) {
          if (Thread.interrupted()) {
            throw new RuntimeException("interrupted: directory-iteration");
          }
        }

        if (entry.toFile().canRead()) {
          action.accept(new CdVFilePath(vfs, entry));

          // Files.isDirectory follows symbolic links, so linked directories are descended as well.
          if (Files.isDirectory(entry)) {
            forEachFileRecursive(entry, filter, action);
          }
        }
      }
    }
  }

  Path createDashboardsBackupDirectory(File backups) throws IOException {
    // Names have one-second resolution, so a second call within the same second collides and
    // retries after CdSystemUtils.sleep(10) with a fresh timestamp.
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
    while (true) {
      try {
        final String now = format.format(new Date());
        final Path path = new File(backups, now).toPath();
        return createFileOrDirectory(path, true);
      } catch (FileAlreadyExistsException ignored) {
        CdSystemUtils.sleep(10);
      }
    }
  }

  /**
   * The new empty file sits beside target and is named after it, e.g. reports/a.csv gives
   * reports/a.csv-<uuid> followed by TMP_EXTENSION.
   */
  Path createTmpFileAsSibling(Path target) throws IOException {
    final String name = target.toFile().getName();
    while (true) {
      try {
        final Path path = target.resolveSibling(name + suffix());
        return createFileOrDirectory(path, false);
      } catch (FileAlreadyExistsException ignored) {
      }
    }
  }

  Path createTmpDirectoryAsSibling(Path target) throws IOException {
    final String name = target.toFile().getName();
    while (true) {
      try {
        final Path path = target.resolveSibling(name + suffix());
        return createFileOrDirectory(path, true);
      } catch (FileAlreadyExistsException ignored) {
      }
    }
  }

  Path createTmpDirectory(File tmpDirectory, String name) throws IOException {
    while (true) {
      try {
        final Path path = new File(tmpDirectory, name + "-" + uuid()).toPath();
        return createFileOrDirectory(path, true);
      } catch (FileAlreadyExistsException ignored) {
      }
    }
  }

  Path createTmpFile(File tmpDirectory, String name, @Nullable String extension) throws IOException {
    while (true) {
      try {
        // An extension such as "png" yields name-<uuid>.png, while null falls back to
        // TMP_EXTENSION.
        final String ext = extension != null ? ("." + extension) : CdVFileSystem.TMP_EXTENSION;
        final Path path = new File(tmpDirectory, name + "-" + uuid() + ext).toPath();
        return createFileOrDirectory(path, false);
      } catch (FileAlreadyExistsException ignored) {
      }
    }
  }

  /**
   * Only the caller that actually creates the schema directory writes meta-info.txt with the
   * schema name. A caller that finds the directory present returns the same path without touching
   * it.
   */
  Path createSchemaBackupDirectory(File backupDirectory, String schema, String schemaFileName) throws IOException {
    boolean master = false;
    final File schemaDirectory = new File(backupDirectory, schemaFileName);
    try {
      Files.createDirectory(schemaDirectory.toPath());
      master = true;
    } catch (FileAlreadyExistsException ignored) {
    }

    if (master) {
      final File metaInfo = new File(schemaDirectory, "meta-info.txt");
      // createFile fails if meta-info.txt already exists, so that file is never overwritten.
      Files.createFile(metaInfo.toPath());

      final Writer writer = new OutputStreamWriter(new FileOutputStream(metaInfo), StandardCharsets.UTF_8);
      writer.write("schema:" + schema + "\n");
      writer.close();
    }

    return schemaDirectory.toPath();
  }

  Path createSchemaBackupDirectory(File backupDirectory, String schema, String schemaFileName, Supplier<String> timestamp) throws IOException {
    final File schemaDirectory = createSchemaBackupDirectory(backupDirectory, schema, schemaFileName).toFile();

    String prevTS = null;
    while (true) {
      try {
        final String ts = timestamp.get();
        // The supplier must give a new value on each retry. Repeating a colliding timestamp would
        // retry the same name forever, so it is reported instead.
        if (ts.equals(prevTS)) {
          throw new RuntimeException("internal error: inconsistent timestamp");
        } else {
          prevTS = ts;
        }

        final Path path = new File(schemaDirectory, ts).toPath();
        return createFileOrDirectory(path, true);
      } catch (FileAlreadyExistsException ignored) {
        CdSystemUtils.sleep(1);
      }
    }
  }

  /**
   * The schema directory must already exist. The random incr-load directory is new and empty, so
   * creating the timestamp directory inside it needs no retry.
   */
  Path createSchemaBackupTmpDirectoryForIncrLoad(File backupDirectory, String schemaFileName, Supplier<String> timestamp) throws IOException {
    final File existingSchema = new File(backupDirectory, schemaFileName);

    while (true) {
      final Path path;
      try {
        path = createFileOrDirectory(new File(existingSchema, "incr-load" + suffix()).toPath(), true);
      } catch (FileAlreadyExistsException ignored) {
        continue;
      }

      return createFileOrDirectory(new File(path.toFile(), timestamp.get()).toPath(), true);
    }
  }

  public Path createSchemaBackupTmpDirectoryForUpload(File backupDirectory, String fileName) throws IOException {
    while (true) {
      try {
        final Path path = new File(backupDirectory, fileName + suffix()).toPath();
        return createFileOrDirectory(path, true);
      } catch (FileAlreadyExistsException ignored) {

      }
    }
  }

  /**
   * Revisions live in a directory named target name plus revs beside target, which is reused if
   * present. Each call creates an empty zip named with the UTC time to the millisecond, and a
   * clash retries after CdSystemUtils.sleep(1).
   */
  Path createRevisionFile(File target, String revs) throws IOException {
    final File toParent = target.getParentFile();
    final String toName = target.getName();
    final File revisions = new File(toParent, toName + revs);

    try {
      createFileOrDirectory(revisions.toPath(), true);
    } catch (FileAlreadyExistsException ignored) {
    }

    while (true) {
      try {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Path path = new File(revisions, df.format(new Date()) + ".zip").toPath();
        return createFileOrDirectory(path, false);
      } catch (FileAlreadyExistsException ignored) {
        CdSystemUtils.sleep(1);
      }
    }
  }

  void uploadZipFile(Path tmpDirectory, File zip, Predicate<String> exclude) throws IOException {
    // The opened FileInputStream is closed when SafeZipInputStream closes its ZipInputStream.
    uploadZipFile(tmpDirectory, new FileInputStream(zip), exclude);
  }

  void uploadZipFile(Path tmpDirectory, InputStream zip) throws IOException {
    uploadZipFile(tmpDirectory, zip, null);
  }

  void uploadZipFile(Path tmpDirectory, InputStream zip, @Nullable Predicate<String> exclude) throws IOException {
    try (SafeZipInputStream in = new SafeZipInputStream(zip, tmpDirectory)) {
      SafeZipEntry zipEntry;
      while ((zipEntry = in.getNextEntry()) != null) {
        final String zipEntryName = zipEntry.getName();

        // entries not accepted by the predicate are skipped
        if (exclude != null && !exclude.test(zipEntryName)) {
          continue;
        }

        if (CdVFileSystem.LOGGER.isDebugEnabled()) {
          CdVFileSystem.LOGGER.debug("[vfs] << " + zipEntryName);
        }

        final Path target = tmpDirectory.resolve(Path.of(zipEntryName));
        // Parent folders are created for every entry. A directory entry writes nothing else, so
        // its folder appears only through entries inside it.
        target.getParent().toFile().mkdirs();

        if (!zipEntry.isDirectory()) {
          try (FileOutputStream out = new FileOutputStream(target.toFile())) {
            // Copies until ZipInputStream reports the end of the current entry, replacing any
            // existing file at target.
            IOUtils.copyLarge(in, out);
          }
        }
      }
    }
  }

  /**
   * A null sources array gives an empty archive. A plain file becomes a single entry, and a
   * directory contributes all its readable descendants.
   */
  void zip(CdZipOptions options, File zip, File... sources) throws IOException {
    final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      if (sources != null) {
        for (final File source : sources) {
          final Path sourceP = source.toPath();

          if (!Files.isDirectory(sourceP)) {
            zipFile(options, out, sourceP, sourceP);
            continue;
          }

          forEachFileRecursive(sourceP, p -> true, vPath -> {
            zipFile(options, out, sourceP, vPath.path);
          });
        }
      }
      out.flush();
      out.close();
    } catch (CdVFileSystemTunneledIOExceptionR ex) {
      IOUtils.closeQuietly(out);
      throw ex.getActual();
    } catch (IOException ex) {
      IOUtils.closeQuietly(out);
      throw ex;
    }
  }

  /**
   * Deletes backupTimestamp when it is empty, and also deletes backupTimestamp when
   * backupTimestampApp is empty. Failures from isEmpty are ignored, and null arguments skip the
   * checks.
   */
  void gcDashboardBackup(Path backupTimestamp, Path backupTimestampApp) {
    try {
      if (backupTimestamp != null && vfs.isEmpty(backupTimestamp.toFile())) {
        CdVFileSystemUtils.deleteQuietly(backupTimestamp.toFile());
      }
    } catch (IOException ignored) {
    }

    try {
      if (backupTimestamp != null && backupTimestampApp != null && vfs.isEmpty(backupTimestampApp.toFile())) {
        CdVFileSystemUtils.deleteQuietly(backupTimestamp.toFile());
      }
    } catch (IOException ignored) {
    }
  }

  private static void zipFile(CdZipOptions options, ZipOutputStream out, Path root, Path file) {
    try {
      final Path rootParent = !options.noRoot ? root.getParent() : root;
      // A root without a parent, such as a single-element relative path, uses the file path
      // unchanged.
      String zipName = rootParent != null ? (rootParent.relativize(file).toFile().getPath()) : file.toFile().getPath();

      if (File.separatorChar != '/') {
        zipName = zipName.replace(File.separatorChar, '/');
      }

      if (Files.isDirectory(file)) {
        // A trailing '/' is what marks a zip entry as a directory.
        if (!zipName.endsWith("/")) {
          zipName = zipName + "/";
        }

        final ZipEntry entry = new ZipEntry(zipName);
        out.putNextEntry(entry);
        out.closeEntry();
      } else {
        final ZipEntry entry = new ZipEntry(zipName);
        out.putNextEntry(entry);

        InputStream in = null;
        try {
          in = new BufferedInputStream(new FileInputStream(file.toFile()));
          IOUtils.copyLarge(in, out);
        } finally {
          IOUtils.closeQuietly(in);
        }

        out.closeEntry();
      }
    } catch (IOException ex) {
      throw new CdVFileSystemTunneledIOExceptionR(ex);
    }
  }

  /**
   * Creation is atomic and throws FileAlreadyExistsException if the path exists, which every retry
   * loop above uses to detect a taken name.
   */
  private static Path createFileOrDirectory(Path path, boolean directory) throws IOException {
    final Path file = directory ? Files.createDirectory(path) : Files.createFile(path);
    return file;
  }

  private static String uuid() {
    return UUID.randomUUID().toString();
  }

  private static String suffix() {
    return "-" + uuid() + CdVFileSystem.TMP_EXTENSION;
  }
}
